/*
 * URL-encodes or decodes a string for Lua and returns two values: the result and nil on success,
 * or an empty string and an error text on failure.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import java.net.URLDecoder
import java.net.URLEncoder

class LuaUrlEncoder : LuaMethodHandler {
    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {
        val tuple = LuaTuple()
        arguments ?: run {
            tuple.addReturnValue("")
            tuple.addReturnValue("params null")
            return LuaValue(tuple)
        }
        if (arguments.isEmpty()||arguments.size < 2) {
            tuple.addReturnValue("")
            tuple.addReturnValue("params size error")
            return LuaValue(tuple)
        }
        val method = arguments[0].toString()
        val msg = arguments[1].toString()
        try {
            // Only "encode" encodes; any other first argument decodes.
            val res = if (method == "encode") {
                val encoded = URLEncoder.encode(msg, "utf-8")
                // URLEncoder writes spaces as "+", and replacing them gives "%20", so "a b"
                // becomes "a%20b"; a literal "+" has already become "%2B" and is untouched.
                encoded?.replace("+", "%20")
            } else {
                URLDecoder.decode(msg, "utf-8")
            }
            tuple.addReturnValue(res)
            tuple.addReturnValue(LuaValueType.Nil.value())
        } catch (e: Exception) {
            tuple.addReturnValue("")
            tuple.addReturnValue(e.toString())
        }
        return LuaValue(tuple)
    }
}
