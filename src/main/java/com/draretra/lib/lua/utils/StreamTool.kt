package com.draretra.lib.lua.utils

import java.io.InputStream

object StreamTool {
    /**
     * Reads the stream to its end and closes it.
     */
    fun inputStream2Byte(inputStream: InputStream): ByteArray? = inputStream.use { it.readBytes() }
}
