/*
 * Fetches a remote configuration and turns it into a TranslateHandler for the Lua translation
 * engine. requestConfig returns the stored handler when one exists. Otherwise obtainConfig posts
 * app details to the config endpoint on the IO dispatcher and keeps the first non-null reply in
 * currentConfig, which obtainSDK and requestConfigCache also read. From that reply's data object,
 * buildTargetTranslate picks a provider name for each feature, and obtainScriptPath downloads an
 * MD5-checked script into the cache directory before the handler is built. requestSTSKey
 * separately posts to the sts endpoint and hands the parsed key to EngineSTSHelper.
 */
package com.draretra.lib.lua.core

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.draretra.base.util.FileUtils
import com.draretra.base.util.JsonUtils
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.entity.TransTargetTranslate
import com.draretra.lib.lua.net.LuaFetcher

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object EngineConfigHelper {

    private const val TAG = "EngineConfigHelper"
    /**
     * These names are looked up as keys under both engine.sdk and engine.lua in the config.
     */
    private const val LUA_SPEECH_TO_TEXT = "speech_to_text"
    private const val LUA_TRANSLATE = "translate"
    private const val LUA_DETECT_LANG = "detect_lang"
    private const val LUA_TRANSLITERATE = "transliterate"
    private const val LUA_TEXT_TO_SPEECH = "text_to_speech"
    private const val SDK_TEXT_TO_SPEECH = "text_to_speech"
    private const val SDK_TRANSLITERATE = "transliterate"
    private const val SDK_TRANSLATE = "translate"
    const val SDK_SPEECH_TO_TEXT = "speech_to_text"
    private const val LUA = "lua"
    private const val SDK = "sdk"
    private const val LOCAL_PARAM = "local_param"
    /**
     * Stored only when the config had a data object; once set, later calls reuse it without
     * reading the config again.
     */
    private var handler: TranslateHandler? = null
    /**
     * A null reply is not kept, so the next call requests the config again.
     */
    private var currentConfig: JSONObject? = null


    suspend fun requestConfig(app: Application): TranslateHandler {
        handler?.let {
            return it
        }
        val config = obtainConfig(app)
        Log.i(TAG, "requestConfig config:$config")
        val data = config?.optJSONObject("data")
        // This fallback handler is not stored, so each later call builds a new one; a non-null
        // config without data stays cached and is never fetched again.
        if (data == null){
            return TranslateHandler
                .Builder()
                .setApp(app)
                .setTransParamConfig(JSONObject())
                .build()
        }
        val target = buildTargetTranslate(data)
        // A config without a download object gives null here, which is passed on as an empty
        // script path.
        val scriptPath = obtainScriptPath(app, data) ?: ""
        handler = TranslateHandler
            .Builder()
            .setTarget(target)
            .setScriptFile(scriptPath)
            .setTransParamConfig(data.optJSONObject("engine") ?: JSONObject())
            .setApp(app)
            .build()
        handler?.registerReportHttpModule(EngineSDK.obtainReportHttpListener())
        return handler!!
    }

    private suspend fun obtainConfig(app: Application): JSONObject? {
        // The endpoint is only called while nothing non-null has been cached.
        if (currentConfig == null) {
            currentConfig = withContext(Dispatchers.IO) {
                doRequestConfigApi(app)
            }
        }
        return currentConfig
    }

    suspend fun obtainSDK(app: Application): JSONObject? {
        val config = obtainConfig(app)
        Log.i(TAG, "obtainSDK config:$config")
        val data = config?.optJSONObject("data")
        // Reads data.engine.sdk and returns null when any level of that path is missing.
        return data?.optJSONObject("engine")?.optJSONObject(SDK)
    }

    /**
     * Does no network work; it returns null until obtainConfig has stored a reply.
     */
    fun requestConfigCache(): JSONObject? {
        return currentConfig
    }

    /**
     * Not a suspend function, so the network call runs on the caller's thread.
     */
    fun requestSTSKey(
        business: String,
        provider: String,
        tokenType: String = "api_key"
    ): StsData? {
        val endPoint = EngineSDK.obtainEnvHandler().obtainEndPoint()
        val url = "$endPoint/sts"
        val json = JSONObject()
        json.put("app_id", EngineSDK.obtainAppInfoHandler().obtainAppName())
        json.put("business", business)
        json.put("provider", provider)
        json.put("token_type", tokenType)
        val result = doRequest(url, json)
        // org.json's optInt returns 0 for a missing key, so a reply without a code field also
        // passes this check.
        if (result != null && result.optInt("code") == 0) {
            result.optJSONObject("data")?.let {
                val stsData = JsonUtils.fromJson(
                    it.toString(),
                    StsData::class.java
                )
                // The key is stamped with the local time at which it was received.
                stsData?.requestTime = System.currentTimeMillis()
                EngineSTSHelper.activeApiKey(business, stsData!!)
                return stsData
            }
        }
        return null
    }

    /**
     * Runs synchronously; every field comes from the registered AppInfoHandler, except network and
     * operator, which also need the context.
     */
    internal fun doRequestConfigApi(context: Context):JSONObject?{
        val endPoint = EngineSDK.obtainEnvHandler().obtainEndPoint()
        val url = "$endPoint/config"
        val json = JSONObject()
        json.put("app_id", EngineSDK.obtainAppInfoHandler().obtainAppName())
        json.put("network", EngineSDK.obtainAppInfoHandler().obtainNetwork(context))
        json.put("operator", EngineSDK.obtainAppInfoHandler().obtainOperatorName(context))
        json.put("ostype", EngineSDK.obtainAppInfoHandler().obtainOsType())
        json.put("version", EngineSDK.obtainAppInfoHandler().obtainAppVersion())
        return doRequest(url, json)
    }

    /**
     * Returns null for a failed or missing response, a missing body, or a body that is not valid
     * JSON; parse errors are swallowed.
     */
    private fun doRequest(url: String, json: JSONObject): JSONObject? {
        val response = LuaFetcher.post(url, json.toString(), null, false)
        val body = response?.body
        if (response != null && response.isSuccessful && body != null) {
            try {
                return JSONObject(String(body.bytes()))
            } catch (e: Exception) {

            }
        }
        // Reached only on the paths that do not return parsed JSON.
        response?.close()
        return null
    }


    private suspend fun obtainScriptPath(context: Context, config: JSONObject): String? {
        val downloadConfig = config.optJSONObject("download") ?: return null
        return withContext(Dispatchers.IO) {
            val checksum = downloadConfig.optString("file_checksum")
            Log.i(TAG, "obtainScriptPath fileChecksum:$checksum")
            // One fixed file, so every config version overwrites the same cached script.
            val cacheFile = File(context.cacheDir, ".lua/cache_lua.trans")
            var md5: String? = null
            if (cacheFile.exists()) {
                Log.i(TAG, "obtainScriptPath cache exists")
                // The cache comparison below is case-sensitive against this lowercase value, while
                // the check on a fresh download ignores case.
                md5 = FileUtils.getFileMD5ToString(cacheFile)?.lowercase()
                Log.i(TAG, "obtainScriptPath cache file md5:$md5")
            }
            // Download the script again when there is no cached copy or its checksum differs
            if (TextUtils.isEmpty(md5) || TextUtils.equals(checksum, md5).not()) {
                val url = downloadConfig.optString("file_url")
                val response = LuaFetcher.get(url, null, false, 10000)
                Log.i(TAG, "obtainScriptPath response:${response?.code}")
                if (response != null && response.isSuccessful) {
                    // Creates the .lua directory in the cache directory before the first write.
                    if (cacheFile.parentFile?.exists() == false) {
                        cacheFile.parentFile?.mkdirs()
                    }
                    val body = response.body
                    body?.let {
                        val bytes = it.bytes()
                        val downloadMd5 = md5Hex(bytes)
                        // The file is written only when the download's MD5 matches; on a mismatch
                        // any older cached file is left as it was.
                        if (checksum.equals(downloadMd5, ignoreCase = true)) {
                            FileUtils.writeToFile(bytes, cacheFile)
                        } else {
                            Log.w(TAG, "obtainScriptPath download md5 mismatch:$downloadMd5")
                        }
                    }
                }
                response?.close()
            }
            // This path is returned even when the download failed or was rejected, so the file may
            // be stale or absent.
            cacheFile.absolutePath
        }

    }

    /**
     * Writes each digest byte as two lowercase hex digits, for example 0x0a as 0a, giving 32
     * characters in all.
     */
    private fun md5Hex(bytes: ByteArray): String {
        return MessageDigest.getInstance("MD5").digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * For each feature, when engine.sdk holds the string lua for that key, the provider name comes
     * from engine.lua; otherwise it is azure. Example: sdk {translate: lua} and lua {translate: x}
     * give translate x, while sdk {translate: sdk} gives azure. A missing entry in lua also gives
     * azure.
     */
    private fun buildTargetTranslate(config: JSONObject): TransTargetTranslate {
        val engine = config.optJSONObject("engine")
        val sdk = engine?.optJSONObject(SDK)
        val lua = engine?.optJSONObject(LUA)
        val speech = if (sdk?.optString(LUA_SPEECH_TO_TEXT) == LUA)
            lua?.optString(LUA_SPEECH_TO_TEXT, null) ?: "azure" else "azure"
        val transliterate = if (sdk?.optString(LUA_TRANSLITERATE) == LUA)
            lua?.optString(LUA_TRANSLITERATE, null) ?: "azure" else "azure"
        val textToSpeech = if (sdk?.optString(LUA_TEXT_TO_SPEECH) == LUA)
            lua?.optString(LUA_TEXT_TO_SPEECH, null) ?: "azure" else "azure"
        val translate = if (sdk?.optString(LUA_TRANSLATE) == LUA)
            lua?.optString(LUA_TRANSLATE, null) ?: "azure" else "azure"
        // Language detection is switched by the translate key in sdk; no detect_lang key in sdk is
        // read.
        val detectLang = if (sdk?.optString(LUA_TRANSLATE) == LUA)
            lua?.optString(LUA_DETECT_LANG, null) ?: "azure" else "azure"
        // The constructor order (speech, textToSpeech, translate, transliterate, detectLang)
        // differs from the order the locals are declared in above.
        return TransTargetTranslate(
            speech,
            textToSpeech,
            translate,
            transliterate,
            detectLang
        )

    }


}
