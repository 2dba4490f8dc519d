package com.draretra.lib.lua.bridge.module

/**
 * Gets the failure reports of the Lua script, as LuaReport hands them on.
 */
interface LuaReportHttpListener {
    fun onExecute(map: HashMap<String, String>)
}
