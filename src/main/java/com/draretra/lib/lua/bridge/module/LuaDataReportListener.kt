package com.draretra.lib.lua.bridge.module

/**
 * Gets the data tables that the Lua script reports.
 */
interface LuaDataReportListener {
    fun onReport(data: HashMap<String, Any?>)
}
