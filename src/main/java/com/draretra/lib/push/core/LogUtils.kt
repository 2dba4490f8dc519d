package com.draretra.lib.push.core

import android.util.Log

/**
 * The push library's log: lines go to the logger set by setLogger, else to android.util.Log.
 */
object LogUtils {
    private var logger: ILog? = null

    fun setLogger(logger: ILog) {
        this.logger = logger
    }

    fun i(tag: String, content: String) {
        logger?.i(tag, content) ?: Log.i(tag, content)
    }

    fun w(tag: String, content: String) {
        logger?.w(tag, content) ?: Log.w(tag, content)
    }

    fun v(tag: String, content: String) {
        logger?.v(tag, content) ?: Log.v(tag, content)
    }

    fun e(tag: String, tr: Throwable?) {
        e(tag, tr?.message, tr)
    }

    fun e(tag: String, content: String?, tr: Throwable?) {
        logger?.e(tag, content, tr) ?: Log.e(tag, content, tr)
    }
}
