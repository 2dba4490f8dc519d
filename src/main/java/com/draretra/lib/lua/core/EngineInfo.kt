package com.draretra.lib.lua.core

/**
 * The engine file's content: its version and its Lua script.
 */
class EngineInfo(val version: String, val scriptData: String)
