/*
 * Sends blocking HTTP GET and POST requests with OkHttp and returns the raw Response, or null when
 * a POST URL is empty or the call throws. Two lazily built base clients share a 10-second call
 * timeout and differ only in whether they follow redirects. Each request gets a client derived
 * from one of them, with an optional per-call timeout. Header maps are copied onto the request,
 * and POST also reads Content-Type from them to type its body. The caller must close any Response
 * it gets.
 */
package com.draretra.lib.lua.net

import android.util.Log
import com.draretra.lib.lua.utils.Logger
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.util.concurrent.TimeUnit

internal object LuaFetcher {

    private val defaultClientInitializer: () -> OkHttpClient = {
        OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
    }

    private val redirectsClientInitializer: () -> OkHttpClient = {
        OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(10, TimeUnit.SECONDS)
                .build()
    }

    /**
     * lazy uses synchronized initialization by default, so each base client is built once, on
     * first use, even with concurrent callers.
     */
    private val defaultClient: OkHttpClient by lazy(defaultClientInitializer)
    private val redirectsClient: OkHttpClient by lazy(redirectsClientInitializer)

    /**
     * newBuilder keeps the base client's connection pool and dispatcher. Only a positive timeout
     * (milliseconds, as LuaHttp gives it) replaces the 10-second call timeout; null, zero or negative keep it.
     */
    private fun obtainOkHttpClient(followRedirects: Boolean, timeout: Long?): OkHttpClient {
        val sourceClient = if (followRedirects) defaultClient else redirectsClient
        val builder = sourceClient.newBuilder()
        if (timeout != null && timeout > 0) {
            builder.callTimeout(timeout, TimeUnit.MILLISECONDS)
        }
        return builder.build()
    }


    fun get(url: String, headers: Map<*, *>?, followRedirects: Boolean, timeout: Long? = null): Response? {
        val requestBuilder = Request.Builder()
        // Keys and values go through toString, so a null value is sent as the text "null".
        headers?.forEach { (key, value) ->
            requestBuilder.addHeader(key.toString(), value.toString())
        }
        val request = requestBuilder.get()
            .url(url)
            .build()
        val call = obtainOkHttpClient(followRedirects, timeout).newCall(request)
        return try {
            // execute blocks the calling thread; a non-2xx status still returns a Response, and
            // only a thrown exception becomes null.
            call.execute()
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w("LuaBridge-", "e = " + e.message)
            null
        }
    }

    fun post(
            url: String?,
            json: String?,
            headers: Map<*, *>?,
            followRedirects: Boolean,
            timeout: Long? = null,
    ): Response? {
        if (url.isNullOrEmpty()) {
            Logger.w("LuaBridge-", "post url || postData is null")
            return null
        }

        // A null or empty body is replaced with the fixed text "test", so the POST always carries
        // a non-empty body.
        var tempData = json
        if (tempData.isNullOrEmpty()) {
            tempData = "test"
        }

        // Only the exact keys "content-type" and "Content-Type" are looked up; any other casing
        // gives null here.
        val type = headers?.get("content-type") as String? ?: headers?.get("Content-Type") as String?
        Logger.d("LuaBridge-", "post:$type")
        // For "application/json; charset=utf-8" the parsed media type is attached and sets the
        // body's charset; for "image/png" the body is built with no media type of its own.
        val requestBody: RequestBody = if (isStringContentType(type)) {
            Log.d("LuaBridge-", "isJson")
            val mediaType = type?.toMediaTypeOrNull()
            tempData.toRequestBody(mediaType)
        } else {
            tempData.toRequestBody(null)
        }
        val requestBuilder = Request.Builder()
        headers?.forEach { (key, value) ->
            requestBuilder.addHeader(key.toString(), value.toString())
        }
        val request = requestBuilder.url(url).post(requestBody).build()
        val call = obtainOkHttpClient(followRedirects, timeout).newCall(request)
        Log.d("LuaBridge-", "post-header:${request.headers.names()}")
        return try {
            call.execute()
        } catch (e: Exception) {
            Logger.w("LuaBridge-", " post error = " + e.message)
            e.printStackTrace()
            null
        }
    }


    /**
     * Case-sensitive substring test: "text/plain" and "application/x-www-form-urlencoded" pass,
     * while "Application/JSON", null and empty values do not.
     */
    private fun isStringContentType(contentType: String?): Boolean {
        return (contentType?.isNotEmpty() == true) && (contentType.contains("json") || contentType.contains("xml")
                || contentType.contains("text") || contentType.contains("www-form-urlencoded") || contentType.contains(
                "html"))
    }
}
