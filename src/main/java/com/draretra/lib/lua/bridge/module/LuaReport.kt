/*
 * Forwards a report table from a Lua script to a LuaReportHttpListener. If the first argument is a
 * map, ten known keys are copied into a String map and the listener receives it. Other keys in the
 * table are dropped, and the script always gets null back.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import com.draretra.lib.lua.utils.Logger

class LuaReport(private val listenerLuaReport: LuaReportHttpListener) : LuaMethodHandler {
    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {
        Logger.d("LuaReport", "arguments : $arguments")
        arguments?: return null
        try {
            // Only the first argument is read; an empty array or a first value that is not a map
            // reports nothing.
            if (arguments.size != 0) {
                val luaValue: LuaValue = arguments[0]
                Logger.d("LuaBridge-", "LuaReport  luaValue.valueType() = " + luaValue.valueType())
                val hashMap = HashMap<String, String>()
                if (luaValue.valueType() == LuaValueType.Map) {
                    val map = luaValue.toMap()
                    Logger.i("LuaBridge-", "LuaReport  map = $map")
                    val result = map["result"]
                    val method = map["lua_method"]
                    val code = map["code"]
                    val http_code = map["http_code"]
                    val err_msg = map["err_msg"]
                    val http_body = map["http_body"]
                    val params = map["params"]
                    val err_engine = map["err_engine"]
                    val scene = map["scene"]
                    val url = map["http_url"]

                    Logger.d("LuaBridge-", "LuaReport  result = $result" +
                            "method = $method" +
                            " code = $code" +
                            " http_code = $http_code" +
                            "  err_msg = $err_msg" +
                            "http_body = $http_body" +
                            " params = $params" +
                            " err_engine = $err_engine" +
                            " scene = $scene")
                    // Kotlin's toString on null gives "null", so a key missing from the table
                    // still reaches the listener as the string "null".
                    hashMap["result"] = result.toString()
                    hashMap["lua_method"] = method.toString()
                    hashMap["code"] = code.toString()
                    hashMap["http_code"] = http_code.toString()
                    hashMap["err_msg"] = err_msg.toString()
                    hashMap["http_body"] = http_body.toString()
                    hashMap["params"] = params.toString()
                    hashMap["err_engine"] = err_engine.toString()
                    hashMap["scene"] = scene.toString()
                    hashMap["http_url"] = url.toString()
                    Logger.i("LuaBridge-", "LuaReport hashMap = $hashMap")

                    listenerLuaReport.onExecute(hashMap)
                }
            }
        } catch (e: Exception) {
            Logger.i("LuaBridge-", " e = ${e.message}")
        }
        return null
    }
}
