package com.draretra.lib.lua.bridge.module

/**
 * Gets every error that a Lua script raises.
 */
interface LuaGlobalErrorListener {
    fun onError(throwable: Throwable)
}
