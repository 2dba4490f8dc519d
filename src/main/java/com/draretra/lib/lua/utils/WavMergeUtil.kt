package com.draretra.lib.lua.utils

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WavMergeUtil {
    /**
     * Joins the sound of the WAV files, in order, into outFile through temp_output.wav in cacheDir.
     * False when a file can't be read or written.
     */
    fun mergeWav(paths: List<String>, outFile: File, cacheDir: String?): Boolean {
        return try {
            val merged = FileIOUtils.mergeMultipleByte(paths.map { File(it).readBytes() }) ?: return false
            val temp = File(cacheDir, "temp_output.wav")
            temp.writeBytes(merged)
            temp.copyTo(outFile, overwrite = true)
            true
        } catch (e: Exception) {
            Logger.e("LuaBridge-", e)
            false
        }
    }

    /**
     * 16-bit PCM samples behind a 44-byte WAV header.
     */
    fun pcmToWav(pcm: ByteArray, channels: Int, sampleRate: Int): ByteArray {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((channels * 2).toShort())
            .putShort(16).put("data".toByteArray()).putInt(pcm.size)
        return header.array() + pcm
    }

    /**
     * The samples of a WAV file's "data" chunk, found by walking its chunks.
     */
    internal fun pcmOf(wav: ByteArray): ByteArray {
        val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var offset = 12
        while (offset + 8 <= wav.size) {
            val size = buffer.getInt(offset + 4)
            if (String(wav, offset, 4) == "data") {
                return wav.copyOfRange(offset + 8, minOf(wav.size, offset + 8 + size))
            }
            offset += 8 + size + (size and 1)
        }
        return ByteArray(0)
    }
}
