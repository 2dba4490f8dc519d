package com.draretra.lib.push.core

/**
 * Log output that the caller sets through PushKit.setLogger.
 */
interface ILog {
    fun i(tag: String, content: String)
    fun w(tag: String, content: String)
    fun v(tag: String, content: String)
    fun e(tag: String, content: String?, tr: Throwable?)
}
