/*
 * Helpers for the translation and speech layer. They resolve a per-app external directory for
 * cached audio and build .wav file paths in it from a hash of the text. They store translation
 * responses, word-boundary maps and language strings as JSON strings in a KVCacheModel, and read
 * them back. They map language tags to BCP entries through a lazily loaded map that
 * matcherCountry, matcherCountryV1, obtainBCP47Data and the get/set accessors share. They also
 * look up AzureVoiceStyle constants, and build usage-tracking JSON that is handed to the SDK's
 * track listener.
 */
package com.draretra.lib.lua.utils

import android.app.Application
import android.text.TextUtils

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.draretra.base.util.FileUtils
import com.draretra.lib.lua.LuaBridge
import com.draretra.lib.lua.azure.AzureVoiceStyle
import com.draretra.lib.lua.azure.BCPMapping
import com.draretra.lib.lua.azure.BCPMappingV1
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.consts.TransLuaConst
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.core.ServiceTrackListener
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.log.LogUtils

import java.util.LinkedHashMap
import java.util.LinkedList

import org.json.JSONObject

object TransUtil {

    private val TAG = "LuaBridge-"

    /**
     * Uses cacheAudioName as the external files subdirectory, or
     * TransLuaConst.DEFAULT_TRANS_ROOT_DIR when it is null. Returns null when app is null, when
     * Android reports no external files directory, or when FileUtils cannot create or find the
     * directory. Otherwise it returns the directory's absolute path.
     */
    fun initCacheFile(app: Application?, cacheAudioName: String?): String? {
        val cacheDir = app?.getExternalFilesDir(cacheAudioName ?: TransLuaConst.DEFAULT_TRANS_ROOT_DIR)
        LogUtils.d(TAG, "cachePath:" + cacheDir?.absolutePath)
        if (cacheDir == null) {
            LogUtils.e(TAG, "AzureHandler::initCacheFile() file is null")
            return null
        }
        val flag = FileUtils.createOrExistsDir(cacheDir.absolutePath)
        return if (flag) {
            LogUtils.d(TAG, "createOrExistsDir:$flag")
            cacheDir.absolutePath
        } else {
            LogUtils.d(TAG, "createOrExistsDir:$flag")
            null
        }
    }

    /**
     * Builds "cachePath/fileName" without checking cachePath. A null cachePath gives a path that
     * begins with "null/".
     */
    fun joinFilePath(text: String, target: String?, cachePath: String?, isLua: Boolean, voiceName: String?): String {
        val fileName = obtainFileName(text, target, isLua, voiceName)
        LogUtils.d(TAG, "doTextToSpeech() fileName:$fileName")
        val pathName = "$cachePath/$fileName"
        LogUtils.d(TAG, "doTextToSpeech() pathName:$pathName")
        return pathName
    }

    /**
     * The name is the text's hashCode, target and voiceName. Lua and Azure files use different
     * separators and an "_azure_" marker, so the two never share a name. For example, "hi" hashes
     * to 104*31+105 = 3329, so target "en" and voice "v" give "3329-en_v.wav" for Lua and
     * "3329_en_azure_v.wav" otherwise. Null arguments appear as the text "null". Different texts
     * with equal hashCodes map to the same file.
     */
    fun obtainFileName(text: String, target: String?, isLua: Boolean, voiceName: String?): String {
        return if (isLua) {
            text.hashCode().toString() + "-" + target + "_" + voiceName + ".wav"
        } else {
            text.hashCode().toString() + "_" + target + "_azure_" + voiceName + ".wav"
        }
    }

    /**
     * Serializes the response to JSON and stores it under key. Nothing is written when the manager
     * is null or the key is empty.
     */
    fun storageJsonToCache(key: String, value: TranslateResponse, manager: KVCacheModel?) {
        if (manager == null) return
        if (key.isNotEmpty()) {
            val v = GsonParser.getInstance().toJsonString(value)
            Logger.d(TAG, "key:$key  value:$v")
            manager.encode(key, v)
        }
    }

    fun storageLanguageToCache(key: String, value: String, manager: KVCacheModel?) {
        if (manager == null) return
        if (key.isNotEmpty()) {
            Logger.d(TAG, "key:$key  value:$value")
            manager.encode(key, value)
        }
    }

    /**
     * Stores the list as JSON under key. The key and value are logged even when the manager is
     * null and nothing is stored.
     */
    fun storageMapToCache(key: String, value: LinkedList<TransWordBoundary>, manager: KVCacheModel?) {
        Logger.d(TAG, "key:$key  value:$value")
        if (null == manager) return
        if (key.isNotEmpty()) {
            manager.encode(key, GsonParser.getInstance().toJsonString(value))
        }
    }

    fun storageMapToCache(key: String, value: Map<Long, TransWordBoundary>, manager: KVCacheModel?) {
        Logger.d(TAG, "key:$key  value:$value")
        if (null == manager) return
        if (key.isNotEmpty()) {
            manager.encode(key, GsonParser.getInstance().toJsonString(value))
        }
    }

    /**
     * Reads back a map written as JSON. An empty decoded string means no entry and gives null.
     */
    fun obtainTransCacheMap(key: String, manager: KVCacheModel?): LinkedHashMap<Long, TransWordBoundary>? {
        Logger.d(TAG, "key:$key")
        if (null == manager) return null
        if (key.isNotEmpty()) {
            val decodeString = manager.decodeString(key, "")
            if (decodeString.isNotEmpty()) {
                // The TypeToken carries the generic type, so Gson rebuilds Long keys and
                // TransWordBoundary values rather than a raw map.
                val parser = GsonBuilder().create()
                val obj = parser.fromJson<LinkedHashMap<Long, TransWordBoundary>>(
                    decodeString,
                    object : TypeToken<LinkedHashMap<Long, TransWordBoundary>>() {}.type
                )
                Logger.d(TAG, "obj:$obj")
                return obj
            }
        }
        return null
    }

    /**
     * Returns the stored string, or null when the manager is null, the key is empty or the stored
     * value is empty.
     */
    fun obtainLanguageCache(key: String, manager: KVCacheModel?): String? {
        if (null == manager) return null
        if (key.isNotEmpty()) {
            val decodeString = manager.decodeString(key, "")
            if (decodeString.isNotEmpty()) {
                return decodeString
            }
        }
        return null
    }

    /**
     * Reverses storageJsonToCache and sets cached to true on the result, so callers can tell a
     * cache hit from a fresh response.
     */
    fun obtainTransCache(key: String, manager: KVCacheModel?): TranslateResponse? {
        Logger.d(TAG, "key:$key")
        if (null == manager) return null
        if (key.isNotEmpty()) {
            val decodeString = manager.decodeString(key, "")
            if (decodeString.isNotEmpty()) {
                val obj = GsonParser.getInstance().toObject(decodeString, TranslateResponse::class.java)
                obj.cached = true
                Logger.d(TAG, "obj:$obj")
                return obj
            }
        }
        return null
    }

    /**
     * Tag-to-BCP map shared by the matcher methods. It is filled on first use from the Lua context
     * and can be replaced through setBCP.
     */
    private var BCP: Map<String, String>? = null

    fun getBCP(): Map<String, String>? {
        return BCP
    }

    fun setBCP(bcp: Map<String, String>?) {
        BCP = bcp
    }

    /**
     * Tries an exact lookup in BCP first. If that fails, it takes the first entry of
     * BCPMapping.set that contains target, ignoring case, and falls back to target itself. For
     * example, "en" with no BCP key would become "en-US" if that entry were the first match. This
     * method never returns null.
     */
    fun matcherCountry(target: String): String {
        if (BCP == null) {
            BCP = LuaCallMethod.obtainBCP47Data(LuaBridge.obtainInstance().obtainLuaContext())
        }
        var result: String? = BCP?.get(target)
        if (null != result) return result
        val iterator = BCPMapping.set.iterator()
        while (iterator.hasNext()) {
            val p = iterator.next()
            if (p.contains(target, true)) {
                result = p
                break
            }
        }
        return result ?: target
    }

    /**
     * Same lookup as matcherCountry but over BCPMappingV1.bcpList. It returns null instead of
     * target when nothing matches.
     */
    private fun matcherCountryV1(target: String): String? {
        if (BCP == null) {
            BCP = LuaCallMethod.obtainBCP47Data(LuaBridge.obtainInstance().obtainLuaContext())
        }
        var result: String? = BCP?.get(target)
        if (null != result) return result
        val iterator = BCPMappingV1.bcpList.iterator()
        while (iterator.hasNext()) {
            val p = iterator.next()
            if (p.contains(target, true)) {
                result = p
                break
            }
        }
        return result
    }

    /**
     * Returns the shared map, loading it from the Lua context only when it is still null.
     */
    private fun obtainBCP47Data(): Map<String, String>? {
        if (null == BCP) {
            BCP = LuaCallMethod.obtainBCP47Data(LuaBridge.obtainInstance().obtainLuaContext())
        }
        return BCP
    }

    /**
     * Gives callers the V1 matching, whose null result shows that no BCP form was found.
     */
    fun convertBCPLanguage(target: String): String? {
        return matcherCountryV1(target)
    }

    /**
     * Compares country exactly against each listed constant in the order AR to TR and returns the
     * first match. It returns null for any other value.
     */
    fun obtainVoiceStyle(country: String): AzureVoiceStyle? {
        Logger.d(TAG, "obtainVoiceStyle() country:$country")
        if (country == AzureVoiceStyle.AR.country) {
            return AzureVoiceStyle.AR
        } else if (country == AzureVoiceStyle.ZH.country) {
            return AzureVoiceStyle.ZH
        } else if (country == AzureVoiceStyle.EN.country) {
            return AzureVoiceStyle.EN
        } else if (country == AzureVoiceStyle.FR.country) {
            return AzureVoiceStyle.FR
        } else if (country == AzureVoiceStyle.DE.country) {
            return AzureVoiceStyle.DE
        } else if (country == AzureVoiceStyle.IT.country) {
            return AzureVoiceStyle.IT
        } else if (country == AzureVoiceStyle.JA.country) {
            return AzureVoiceStyle.JA
        } else if (country == AzureVoiceStyle.KO.country) {
            return AzureVoiceStyle.KO
        } else if (country == AzureVoiceStyle.PT.country) {
            return AzureVoiceStyle.PT
        } else if (country == AzureVoiceStyle.RU.country) {
            return AzureVoiceStyle.RU
        } else if (country == AzureVoiceStyle.ES.country) {
            return AzureVoiceStyle.ES
        } else if (country == AzureVoiceStyle.TR.country) {
            return AzureVoiceStyle.TR
        }
        return null
    }

    /**
     * Compares the voice name exactly and case-sensitively against each constant, in the same
     * order as obtainVoiceStyle.
     */
    fun obtainVoiceStyleByVoice(voice: String): AzureVoiceStyle? {
        Logger.d(TAG, "obtainVoiceStyleByVoice() voice:$voice")
        // 此处只做简单匹配，使用全名匹配
        if (voice == AzureVoiceStyle.AR.voice) {
            return AzureVoiceStyle.AR
        } else if (voice == AzureVoiceStyle.ZH.voice) {
            return AzureVoiceStyle.ZH
        } else if (voice == AzureVoiceStyle.EN.voice) {
            return AzureVoiceStyle.EN
        } else if (voice == AzureVoiceStyle.FR.voice) {
            return AzureVoiceStyle.FR
        } else if (voice == AzureVoiceStyle.DE.voice) {
            return AzureVoiceStyle.DE
        } else if (voice == AzureVoiceStyle.IT.voice) {
            return AzureVoiceStyle.IT
        } else if (voice == AzureVoiceStyle.JA.voice) {
            return AzureVoiceStyle.JA
        } else if (voice == AzureVoiceStyle.KO.voice) {
            return AzureVoiceStyle.KO
        } else if (voice == AzureVoiceStyle.PT.voice) {
            return AzureVoiceStyle.PT
        } else if (voice == AzureVoiceStyle.RU.voice) {
            return AzureVoiceStyle.RU
        } else if (voice == AzureVoiceStyle.ES.voice) {
            return AzureVoiceStyle.ES
        } else if (voice == AzureVoiceStyle.TR.voice) {
            return AzureVoiceStyle.TR
        }
        return null
    }


    /*
    * 返回 content 在 format 中首次出现的位置
    * */
    fun resolveSsmString(format: String, content: String): Int {
        // Returns -1 when content does not occur and 0 when content is empty. The initial 0 is
        // returned only if indexOf throws.
        var startIndex = 0
        try {
            startIndex = format.indexOf(content)
        } catch (e: Exception) {
        }
        return startIndex
    }

    /**
     * Maps an engine id to its provider name. Null, empty or unlisted ids all give "".
     */
    fun engineTransform(engine: String?): String {
        if (TextUtils.isEmpty(engine)) return ""
        return when (engine) {
            "google_batch", "google_api", "google", "google_legacy" -> {
                "Google"
            }
            "bing", "azure", "bing_app" -> {
                "Microsoft"
            }
            else -> {
                ""
            }
        }
    }

    /**
     * duration defaults to 0 for callers that have no timing.
     */
    fun createTrackFromResponse(
        engine: String,
        serviceName: String,
        serviceChargeType: String,
        serviceScenario: String,
        text: String?,
        isSucceed: Boolean,
        errorCode: Int,
        duration: Int = 0
    ): JSONObject {
        // An unknown engine yields an empty provider, but the raw engine id is still recorded.
        val serviceProvider = engineTransform(engine)
        // 要转换的字符长度
        val serviceUsage: Int = text?.length ?: 0
        val trackInfo = TrackBuilder(
            serviceProvider, engine, serviceName, serviceChargeType, serviceScenario, duration,
            serviceUsage, isSucceed, errorCode
        ).toJSON()
        // The listener is notified only when one is registered, and the JSON is returned either
        // way so callers can use it too.
        val trackListener: ServiceTrackListener? = EngineSDK.obtainServiceTrackListener()
        trackListener?.onTrack(trackInfo)
        return trackInfo
    }
}
