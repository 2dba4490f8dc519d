/*
 * Converts byte arrays to lowercase hex text, and compresses and decompresses them in zlib format
 * with Deflater and Inflater. compress and decompressByte are the paired halves: output from
 * compress can be fed to decompressByte. Each collects output in a ByteArrayOutputStream, up to
 * 1024 bytes per round, and releases the native zlib state in a finally block.
 */
package com.draretra.base.util

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

object DataUtils {

    /**
     * Null or empty input gives null. Each byte is masked to 0..255, so -1 becomes "ff", and 10
     * becomes "0a" after the zero pad.
     */
    fun bytesToHexString(src: ByteArray?): String? {
        val stringBuilder = StringBuilder("")
        if (src == null || src.isEmpty()) {
            return null
        }
        for (i in src.indices) {
            val v = src[i].toInt() and 0xFF
            val hv = Integer.toHexString(v)
            if (hv.length < 2) {
                stringBuilder.append(0)
            }
            stringBuilder.append(hv)
        }
        return stringBuilder.toString()
    }

    /*
压缩
 */
    @Throws(IOException::class)
    fun compress(data: ByteArray?): ByteArray? {
        if (data == null) {
            return null
        }
        // Any exception is printed and leaves this null, so null comes back for both null input
        // and a failed compression.
        var compress: ByteArray? = null
        val deflater = Deflater()
        deflater.setInput(data)
        val bos = ByteArrayOutputStream(data.size)
        try {
            deflater.finish()
            val buf = ByteArray(1024)
            var index = deflater.deflate(buf)
            while (index > 0) {
                bos.write(buf, 0, index)
                index = deflater.deflate(buf)
            }
            compress = bos.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            bos.close()
            deflater.end()
        }
        return compress
    }

    @Throws(IOException::class, DataFormatException::class)
    fun decompressByte(data: ByteArray): ByteArray? {
        val inflater = Inflater()
        inflater.setInput(data)
        val bos = ByteArrayOutputStream(data.size)
        // For small inputs the buffer is capped at the input size. Empty input gives a zero-length
        // buffer, so inflate returns 0 and the result is an empty array.
        val buf = ByteArray(if (data.size < 1024) data.size else 1024)
        try {
            while (true) {
                val index = inflater.inflate(buf)
                if (index <= 0) {
                    break
                }
                bos.write(buf, 0, index)
            }
        } finally {
            bos.close()
            inflater.end()
        }
        return bos.toByteArray()
    }
}
