/*
 * Declares the app identity values an implementer must supply, with default methods that return OS
 * type 1, read the carrier name from TelephonyManager and pass the network type through from
 * LuaNetworkUtils.
 */
package com.draretra.lib.lua.core

import android.content.Context
import android.telephony.TelephonyManager

import com.draretra.lib.lua.utils.LuaNetworkUtils

interface AppInfoHandler {

    fun obtainUserId(): Int

    fun obtainAppName(): String

    fun obtainAppVersion(): String

    fun obtainChannel(): String

    fun obtainBuild(): String

    fun obtainOsType(): Int {
        return 1
    }

    fun obtainOperatorName(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.networkOperatorName
    }

    fun obtainNetwork(context: Context): String {
        return LuaNetworkUtils.obtainNetworkType(context)
    }
}
