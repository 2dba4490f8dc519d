/*
 * Passes each message unchanged to the android.util.Log call of the same level, so the device's
 * log settings decide what shows.
 */
package com.draretra.lib.lua.utils

import android.util.Log

/**
 * Writes each level to android.util.Log.
 */
object LoggerImpl : ILogger {
    override fun d(tag: String, content: String) {
        Log.d(tag, content)
    }

    override fun e(tag: String, content: String) {
        Log.e(tag, content)
    }

    override fun i(tag: String, content: String) {
        Log.i(tag, content)
    }

    override fun v(tag: String, content: String) {
        Log.v(tag, content)
    }

    override fun w(tag: String, content: String) {
        Log.w(tag, content)
    }
}
