/*
 * Five log levels, each taking a tag and a message; Logger forwards them.
 */
package com.draretra.lib.lua.utils

interface ILogger {
    fun d(tag: String, content: String)
    fun e(tag: String, content: String)
    fun i(tag: String, content: String)
    fun v(tag: String, content: String)
    fun w(tag: String, content: String)
}
