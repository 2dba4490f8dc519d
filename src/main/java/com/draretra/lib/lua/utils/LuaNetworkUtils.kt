/*
 * Reads the active network through the older ConnectivityManager.activeNetworkInfo, which is why
 * the deprecation is suppressed.
 */
package com.draretra.lib.lua.utils

import android.content.Context
import android.net.ConnectivityManager

object LuaNetworkUtils {
    /**
     * "wifi", "mobile" or "other" for the connected network, "none" without one.
     */
    @Suppress("DEPRECATION")
    fun obtainNetworkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        // The null and not-connected check comes first, so info.type is only read on a network
        // that is connected.
        return when {
            info == null || !info.isConnected -> "none"
            info.type == ConnectivityManager.TYPE_WIFI -> "wifi"
            info.type == ConnectivityManager.TYPE_MOBILE -> "mobile"
            else -> "other"
        }
    }
}
