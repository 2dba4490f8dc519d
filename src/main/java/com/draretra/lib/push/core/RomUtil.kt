package com.draretra.lib.push.core

import android.os.Build

/**
 * Tells the device's ROM from Build's manufacturer and brand.
 */
object RomUtil {
    fun isVivo() = isOneOf("vivo")

    fun isMiui() = isOneOf("xiaomi", "redmi")

    fun isEmui() = isOneOf("huawei", "honor")

    private fun isOneOf(vararg names: String) =
        names.any { it.equals(Build.MANUFACTURER, true) || it.equals(Build.BRAND, true) }
}
