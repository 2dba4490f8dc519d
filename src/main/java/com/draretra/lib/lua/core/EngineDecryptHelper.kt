package com.draretra.lib.lua.core

import java.io.InputStream

/**
 * Reads the engine file, a plain container: its version on the first line, then the Lua script
 * (UTF-8). Nothing in it is hidden, and nothing is decoded.
 */
object EngineDecryptHelper {
    /**
     * Null for a file without a script after its version line.
     */
    fun decodeEngine(inputStream: InputStream): EngineInfo? {
        val content = inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        val lineEnd = content.indexOf('\n')
        if (lineEnd < 0) return null
        return EngineInfo(content.substring(0, lineEnd).trim(), content.substring(lineEnd + 1))
    }
}
