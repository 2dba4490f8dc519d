package com.draretra.lib.lua.utils

import android.content.Context
import com.draretra.lib.lua.TranslateControl

/**
 * A key-value cache kept in the SharedPreferences file of this name, in the app that
 * TranslateControl holds.
 */
class KVCacheModel(name: String) {
    private val preferences = TranslateControl.app!!.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun encode(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun decodeString(key: String, defaultValue: String): String {
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    fun clearAll() {
        preferences.edit().clear().apply()
    }
}
