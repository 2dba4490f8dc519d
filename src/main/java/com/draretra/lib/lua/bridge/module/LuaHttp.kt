/*
 * Gives Lua scripts an HTTP call. onExecute reads positional arguments and sends the request
 * through requestGet when the method is "GET" and through requestPost otherwise. Both forward to
 * LuaFetcher and wrap its response in a LuaValue map holding code, header (built by obtainHeaders)
 * and body. A 200 body can come back as Base64 text, and a 429 on certain URLs also raises a flag
 * through LuaCallMethod. When arguments or the URL are unusable, the script gets null instead of a
 * map.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64
import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.net.LuaFetcher
import com.draretra.lib.lua.utils.Logger

import java.util.Locale

import kotlin.io.readBytes

import okhttp3.Headers

/**
 * onExecute returns only after LuaFetcher hands back a response, so the calling script waits for
 * the whole request.
 */
class LuaHttp(val listenerLuaReport:LuaReportHttpListener) : LuaMethodHandler {
    /**
     * 参数说明 url:string,method:string, postData:string,headers:map-table,timeout:number
     * 返回结果 {code:number,header:map-table,body:string}
     */
    @Suppress("UNCHECKED_CAST")
    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {
        arguments?: return null
        Log.d("LuaBridge-", "LuaHttp::onExecute() threadName:" + Thread.currentThread().name)
        // With fewer than five arguments no request is made and null is returned; the sixth and
        // seventh arguments are optional and are checked by size below.
        if (arguments.size >= 5) {
            // An argument of the wrong Lua type becomes null rather than failing; a null method
            // later falls to POST, and a null URL makes the request methods return null.
            val url: String? = if (arguments[0].valueType() == LuaValueType.String) {
                arguments[0].toString()
            } else {
                null
            }
            val method: String? = if (arguments[1].valueType() == LuaValueType.String) {
                arguments[1].toString()
            } else {
                null
            }
            val postData: String? = if (arguments[2].valueType() == LuaValueType.String) {
                arguments[2].toString()
            } else {
                null
            }
            var headers: Map<String, String>? = null

            // Headers are used only when the fourth argument is a table read as a map; otherwise
            // LuaFetcher receives null.
            if (arguments[3].valueType() == LuaValueType.Map) {
                headers = arguments[3].toMap() as Map<String, String>
            }
            // The default is 20 when the fifth argument is not a number, and the value is
            // multiplied by 1000 below, so 20 reaches LuaFetcher as 20000.
            var timeout: Long? = 20
            if (arguments[4].valueType() == LuaValueType.Number) {
                timeout = arguments[4].toInteger()
            }
            var followSwitch: String? = null
            var followRedirects : Boolean = true
            if (arguments.size > 5 && arguments[5].valueType() == LuaValueType.String) {
                followSwitch= arguments[5].toString()
                // Only the exact string "nofollow" turns redirects off; "", "follow" or a missing
                // sixth argument keep them on.
                followRedirects = followSwitch.isNullOrEmpty() || followSwitch != "nofollow"
            }
            var bodyEncode:String? = null
            // Only "base64" changes how a 200 body is returned; any other value makes the body be
            // read as text.
            if (arguments.size > 6 && arguments[6].valueType() == LuaValueType.String) {
                bodyEncode = arguments[6].toString()
            }
            Log.i("LuaBridge-", "LuaHttp::onExecute() url:$url  method:$method postData:$postData headers:$headers timeout:$timeout" +
                    "follow:$followSwitch bodyEncode:$bodyEncode" +
                    " followRedirects:$followRedirects")
            // The comparison is case-sensitive, so "get" or a null method is sent as POST.
            return if (method == "GET") {
                requestGet(url, postData, headers, timeout!! * 1000, followRedirects,bodyEncode)
            } else {
                requestPost(url, postData, headers, timeout!! * 1000, followRedirects, bodyEncode)
            }
        }
        Log.d("LuaBridge-", "LuaHttp::onExecute() arguments$arguments")
        return null
    }

    private fun requestPost(url: String?, postData: String?, headers: Map<String, String>?, timeout: Long?, followRedirects: Boolean, bodyEncode: String?): LuaValue? {
        if (verifyUrl(url)) {
            Logger.i("LuaBridge-", "LuaHttp::requestPost() url = $url" + " postData = $postData" + " headers = $headers")
            var response = LuaFetcher.post(url, postData, headers, followRedirects, timeout)
            val code: Int? = response?.code
            Logger.i("LuaBridge-", "LuaHttp::requestPost() code = $code")
            val map = HashMap<String, Any?>()
            // Only 200 counts as success; other 2xx codes go to the last branch, which still
            // returns their code and body.
            return if (code == 200) {
                map["header"] = obtainHeaders(response!!.headers)
                map["code"] = code
                // Base64.DEFAULT inserts line breaks, and removing them gives the script a
                // single-line string.
                if (bodyEncode == "base64") {
                    val byteArray = response.body?.byteStream()?.readBytes()
                    val base64Body: String =
                        Base64.encodeToString(byteArray, Base64.DEFAULT).replace("\n", "")
                    map["body"] = base64Body
                } else {
                    map["body"] = response.body?.string().orEmpty()
                }
                LuaValue(map)
            } else if (code == 429) {
                map["header"] = obtainHeaders(response!!.headers)
                map["code"] = code
                if(url?.contains("examplecorp") == true) {
                    Logger.d("LuaHttp", "code is 429 ...")
                    LuaCallMethod.set429Code(true)
                    map["body"] = "Too many attempts, try again later."
                    LuaValue(map)
                } else {
                    map["body"] = response.body?.string() ?: "body is null"
                    LuaValue(map)
                }
            } else {
                // A null response from LuaFetcher yields code -1, no header key and the fixed
                // fallback body text.
                response?.let { map["header"] = obtainHeaders(it.headers) }
                map["code"] = response?.code ?: -1
                map["body"] = response?.body?.string() ?: "code not 200"
                LuaValue(map)
            }
        }
        return null
    }

    private fun requestGet(url: String?, postData: String?, headers: Map<String, String>?, timeout: Long?, followRedirects: Boolean,bodyEncode: String?): LuaValue? {
        if (verifyUrl(url)) {
            Logger.i("LuaBridge-", "requestGet() url = $url" + " headers = $headers")
            // postData is not sent on GET, and the !! holds because verifyUrl has already rejected
            // a null URL.
            val response = LuaFetcher.get(url!!, headers, followRedirects, timeout)
            val code: Int? = response?.code
            Logger.i("LuaBridge-", "LuaHttp::requestGet() code = $code")
            val map = HashMap<String, Any?>()
            return if (code == 200) {
                map["code"] = code
                map["header"] = obtainHeaders(response!!.headers)
                if (bodyEncode == "base64") {
                    val byteArray = response.body?.byteStream()?.readBytes()
                    val base64Body: String =
                        Base64.encodeToString(byteArray, Base64.DEFAULT).replace("\n", "")
                    map["body"] = base64Body
                } else {
                    map["body"] = response.body?.string().orEmpty()
                }
                LuaValue(map)
            } else if (code == 429) {
                map["code"] = code
                map["header"] = response?.let { obtainHeaders(it.headers) }
                if (url?.contains("examplecorp") == true) {
                    Logger.i("LuaHttp", "code is 429 ...")
                    LuaCallMethod.set429Code(true)
                    map["body"] = "Too many attempts, try again later."
                    LuaValue(map)
                } else {
                    map["body"] = response?.body?.let { it.string() } ?: "body is null"
                    LuaValue(map)
                }
            } else {
                response?.let { map["header"] = obtainHeaders(it.headers) }
                map["code"] = response?.code ?: -1
                // This fallback text differs from the one in requestPost, so scripts that compare
                // bodies must allow for both.
                map["body"] = response?.body?.string() ?: "network is error ..."
                LuaValue(map)
            }
        }
        return null
    }

    /**
     * Names are lowercased with Locale.ROOT so keys do not depend on the device locale, and the
     * map keeps the order of headers.names(). A repeated header keeps one entry, holding the value
     * OkHttp's get returns for that name, which is the last one.
     */
    private fun obtainHeaders(headers: Headers): MutableMap<String, String> {
        val map = LinkedHashMap<String, String>()
        for (name in headers.names()) {
            map[name.lowercase(Locale.ROOT)] = headers[name] ?: ""
        }
        Logger.i("LuaBridge-", "obtainHeaders = $map")
        return map
    }


    /**
     * Only null is rejected; an empty or malformed string still reaches LuaFetcher.
     */
    private fun verifyUrl(url: String?): Boolean {
        return url != null
    }
}
