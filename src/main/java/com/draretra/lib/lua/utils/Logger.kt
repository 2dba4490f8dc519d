/*
 * Singleton ILogger that forwards every call to LoggerImpl. The extra e overload logs only a
 * throwable's toString, its class and message, without a stack trace.
 */
package com.draretra.lib.lua.utils

object Logger : ILogger {
    private val delegate: ILogger = LoggerImpl
    fun e(tag: String, throws: Throwable) {
        e(tag, throws.toString())
    }

    override fun d(tag: String, content: String) = delegate.d(tag, content)

    override fun e(tag: String, content: String) = delegate.e(tag, content)

    override fun i(tag: String, content: String) = delegate.i(tag, content)

    override fun v(tag: String, content: String) = delegate.v(tag, content)

    override fun w(tag: String, content: String) = delegate.w(tag, content)
}
