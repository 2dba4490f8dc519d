package com.draretra.lib.lua.utils

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object FileIOUtils {
    /**
     * Writes the bytes to the file, creating its folder; false when that fails.
     */
    fun writeFileFromBytesByStream(filePath: String, bytes: ByteArray): Boolean {
        return try {
            File(filePath).parentFile?.mkdirs()
            File(filePath).outputStream().use { it.write(bytes) }
            true
        } catch (e: Exception) {
            Logger.e("LuaBridge-", e)
            false
        }
    }

    /**
     * WAV parts joined into one WAV with the first part's channels and sample rate; null without
     * parts.
     */
    fun mergeMultipleByte(parts: List<ByteArray>): ByteArray? {
        if (parts.isEmpty()) return null
        val pcm = ByteArrayOutputStream()
        parts.forEach { pcm.write(WavMergeUtil.pcmOf(it)) }
        val format = ByteBuffer.wrap(parts[0]).order(ByteOrder.LITTLE_ENDIAN)
        return WavMergeUtil.pcmToWav(pcm.toByteArray(), format.getShort(22).toInt(), format.getInt(24))
    }
}
