/*
 * Routes translation, speech synthesis, speech recognition, transliteration and language detection
 * to a Lua script run through LuaBridge, or to AzureHandler for speech synthesis when the engine
 * is "azure". Call initialization first. It stores the Application and engine config that most
 * methods check, may create the key-value cache, starts the Lua bridge with the script, and sets
 * up Azure only for Azure speech. The live speech-recognition methods skip that state and call the
 * Microsoft STT managers directly. The cache helpers join the Azure and Lua cache directories so
 * they can be cleared or measured together.
 */
package com.draretra.lib.lua

import android.app.Application

import cn.vimfung.luascriptcore.LuaMethodHandler

import com.draretra.base.util.FileUtils
import com.draretra.lib.lua.azure.AzureHandler
import com.draretra.lib.lua.azure.msstt.DATA_TYPE
import com.draretra.lib.lua.azure.msstt.MSSTTManager
import com.draretra.lib.lua.azure.msstt.MicroSoftSttManager
import com.draretra.lib.lua.azure.msstt.MicroSoftSttManagerWithStream
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.azure.msstt.STTEngine
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TransTargetTranslate
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger

import java.io.File
import java.io.InputStream

import org.json.JSONObject

object TranslateControl {

    private const val TAG = "TranslateControl"
    /**
     * Holds the engine name for each capability. Each do* method reads its own field to decide
     * whether to run and where to route the call.
     */
    var transTarget: TransTargetTranslate? = null
    var app: Application? = null
    /**
     * Stays null unless initialization gets isNeedCache true. It is shared with LuaBridge and
     * AzureHandler, and clearCache skips it when it is null.
     */
    var kvCacheModel: KVCacheModel? = null

    /**
     * Sets app and transTarget, which later calls need. A repeat call replaces both, but
     * kvCacheModel is replaced only when isNeedCache is true. Otherwise the earlier cache, or
     * null, stays in place.
     */
    fun initialization(
        transTarget: TransTargetTranslate?,
        scriptContent: String,
        app: Application,
        transParamConfig: JSONObject?,
        isNeedCache: Boolean,
        globalErrorListener: LuaGlobalErrorListener?
    ) {
        this.transTarget = transTarget
        this.app = app
        Logger.i(
            TAG,
            "initialization transTarget:$transTarget app:$app isNeedCache:$isNeedCache"
        )
        if (isNeedCache) {
            kvCacheModel = KVCacheModel("cache_key")
        }
        // The bridge must be initialised before initAzure, because initAzure reads the Azure
        // region and key from this bridge through obtainAzureEndPoint.
        LuaBridge.getInstance(app).init(
            transParamConfig,
            scriptContent,
            kvCacheModel,
            globalErrorListener
        )
        if (this.transTarget?.text_to_speech == "azure") {
            Logger.d(TAG, " only text_to_speech is azure init Azure ")
            initAzure(app, kvCacheModel)
        }
    }

    /**
     * If the bridge has no Azure config, Azure is left uninitialised and no error is raised. Azure
     * speech calls then depend on how AzureHandler handles that state.
     */
    private fun initAzure(context: Application, kvCacheModel: KVCacheModel?) {
        val azure = obtainAzureEndPoint()
        Logger.i(TAG, "initAzure() obtainAzureEndPoint:$azure")
        if (azure != null) {
            val region = azure.region
            val key = azure.key
            Logger.i(TAG, "initAzure() region:$region")
            AzureHandler.init(context, region, key, kvCacheModel)
        }
    }

    fun obtainCacheAbsolutePath(): String? {
        return AzureHandler.obtainCacheAbsolutePath()
    }

    fun registerReportHttpModule(listenerLuaReport: LuaReportHttpListener) {
        if (!hasContext()) {
            Logger.i(TAG, "registerReportHttpModule() context is null")
            return
        }
        LuaBridge.getInstance(app!!).registerReportHttpModule(listenerLuaReport)
    }

    fun registerDataReportModule(dataReportListener: LuaDataReportListener) {
        if (!hasContext()) {
            Logger.i(TAG, "registerDataReportModule() context is null")
            return
        }
        LuaBridge.getInstance(app!!).registerDataReportModule(dataReportListener)
    }

    fun registerModule(module: String, clazz: LuaMethodHandler) {
        if (!hasContext()) {
            Logger.i(TAG, "registerModule() context is null")
            return
        }
        LuaBridge.getInstance(app!!).registerModule(module, clazz)
    }

    /**
     * Returns null without touching Lua when app is unset or the translate engine is null or
     * empty. The engine name is not passed on. trans_ts is passed to the script unchanged.
     */
    fun doTranslate(
        text: String,
        source: String,
        pTarget: String,
        trans_ts: Long
    ): TranslateResponse? {
        if (app == null) {
            Logger.w(TAG, "doTranslate() app is null")
            return null
        }
        if (transTarget == null) {
            Logger.w(TAG, "doTranslate() LUA_GOOGLE:${transTarget?.translate}")
            return null
        }
        if (transTarget?.translate.isNullOrEmpty()) {
            Logger.w(TAG, " () LUA_GOOGLE:${transTarget?.translate}")
            return null
        }
        Logger.i(TAG, "doTranslate() LUA_GOOGLE:${transTarget?.translate}")
        return LuaCallMethod.doTranslate(
            LuaBridge.getInstance(app!!).obtainLuaContext(),
            text,
            source,
            pTarget,
            trans_ts
        )
    }

    /**
     * Routing: a null or empty engine returns null, "azure" goes to AzureHandler, and any other
     * name goes to the Lua script. participle is used only on the Lua path. Example: with
     * text_to_speech "azure" and the defaults, AzureHandler gets voiceName null and rate 0.0.
     */
    suspend fun doTextToSpeech(
        text: String,
        target: String,
        participle: Boolean,
        voiceName: String? = null,
        rate: Double = 0.0
    ): TranslateResponse? {
        Logger.i(TAG, "doTextToSpeech text_to_speech:${transTarget?.text_to_speech}")
        if (app == null) {
            return null
        }
        if (transTarget == null) {
            return null
        }
        if (transTarget?.text_to_speech.isNullOrEmpty()) {
            Logger.w(TAG, "doTextToSpeech() AZURE")
            return null
        }
        if (transTarget?.text_to_speech == "azure") {
            Logger.i(TAG, "doTextToSpeech() AZURE")
            return AzureHandler.doTextToSpeech(text, target, voiceName, rate)
        }
        Logger.i(TAG, "doTextToSpeech() for lua ${transTarget?.text_to_speech}")
        return LuaCallMethod.doTextToSpeech(
            LuaBridge.getInstance(app!!).obtainLuaContext(),
            text,
            target,
            participle,
            voiceName,
            rate
        )
    }

    /**
     * 直播使用的stt
     */
    fun translate4Live(
        language: String?,
        inputStream: InputStream,
        callback: STTCallBack
    ){
        // Needs no initialization and uses the stream-based manager singleton. That is a different
        // object from the one used by the ByteArray overload and stopStt4Live.
        MicroSoftSttManagerWithStream.getInstance().translate(language, inputStream, callback)
    }

    /**
     * 直播使用的stt
     */
    fun translate4Live(
        language: String?,
        data: ByteArray,
        callback: STTCallBack
    ){
        // Uses the same MicroSoftSttManager singleton as getSttEngine, hasToken and refreshToken,
        // so a token refreshed there applies to this path.
        MicroSoftSttManager.getInstance().translate(language, data, callback)
    }
    fun getSttEngine(): STTEngine {
        return MicroSoftSttManager.getInstance()
    }
    fun hasToken(): Boolean {
        return MicroSoftSttManager.getInstance().hasToken()
    }
    fun refreshToken(
        token: String,
        region: String
    ) {
        return MicroSoftSttManager.getInstance().refreshToken(token, region)
    }

    /**
     * 直播使用的stt
     */
    fun translate4LiveWithMicrophone(
        language: String?,
        type: DATA_TYPE,
        callback: STTCallBack
    ){
        // Passes null as the third argument, so only the language, data type and callback reach
        // MSSTTManager.
        MSSTTManager.translate(language, type, null, callback)
    }
    /**
     * 停止直播使用的stt
     */
    fun stopStt4Live(){
        // This stops MicroSoftSttManager and the microphone's MSSTTManager, not MicroSoftSttManagerWithStream.
        MicroSoftSttManager.getInstance().stop()
        MSSTTManager.stop()
    }

    /**
     * Checks transTarget before app, while the sibling methods check app first. Either missing
     * value returns null before Lua is called.
     */
    fun doSpeechToText(audioContent: String, language: String, duration: Int): TranslateResponse? {
        Logger.d(TAG, "doSpeechToText  speech_to_text:${transTarget?.speech_to_text}")
        if (transTarget == null) return null
        if (app == null) {
            return null
        }
        if (transTarget?.speech_to_text.isNullOrEmpty()) return null
        Logger.i(TAG, "doTransliterate() engine:${transTarget?.speech_to_text}")
        return LuaCallMethod.doSpeechToText(
            LuaBridge.getInstance(app!!).obtainLuaContext(),
            audioContent,
            language,
            duration
        )
    }

    /**
     * Reads word boundaries from the Azure cache for this text and target, keyed by Long, without
     * checking initialization or the selected engine.
     */
    fun getWordBoundaryCacheMap(
        text: String,
        target: String
    ): Map<Long, TransWordBoundary>? {
        return AzureHandler.getWordBoundaryCacheMap(text, target)
    }

    fun doTransliterate(text: String, target: String): TranslateResponse? {
        if (app == null) return null
        if (transTarget == null) return null
        if (transTarget?.transliterate.isNullOrEmpty()) return null
        Logger.i(TAG, "doTransliterate() engine:${transTarget?.transliterate}")
        return LuaCallMethod.doTransliterate(
            LuaBridge.getInstance(app!!).obtainLuaContext(),
            text,
            target
        )
    }

    /**
     * Public, and also called by initAzure during initialization. It returns null if app was never
     * set.
     */
    fun obtainAzureEndPoint(): TransAzureConfig? {
        if (!hasContext()) {
            Logger.i(TAG, "obtainAzureEndPoint() context is null")
            return null
        }
        return LuaBridge.getInstance(app!!).getConfigForAzure()
    }

    fun obtainLuaCacheAbsolutePath(): String? {
        return LuaCallMethod.obtainCacheAbsolutePath()
    }

    /**
     * The Lua return value is only logged. Callers get nothing back and cannot tell whether the
     * method ran.
     */
    fun doExecutionFunction(method: String) {
        if (!hasContext()) {
            Logger.i(TAG, "doExecutionScript() context is null")
            return
        }
        val luaValue = LuaBridge.getInstance(app!!).executeMethod(method)
        Logger.i(TAG, "executeMethod:$luaValue")
    }

    /**
     * Uses the same engine test as doTextToSpeech, so the path returned belongs to the backend
     * that wrote the audio. Unlike doTextToSpeech, it does not need app to be set.
     */
    fun obtainCurrentAudioPath(): String? {
        if (transTarget == null) return null
        if (transTarget?.text_to_speech.isNullOrEmpty()) return null
        return if (transTarget?.text_to_speech == "azure") {
            AzureHandler.obtainCacheAbsolutePath()
        } else {
            LuaCallMethod.obtainCacheAbsolutePath()
        }
    }

    /**
     * Clears the key-value store first, then deletes the files inside each cache directory. A null
     * or empty path, a missing path or a path that is not a directory is skipped, so a partly
     * set-up state does not throw here.
     */
    fun clearCache() {
        kvCacheModel?.clearAll()
        val azure = AzureHandler.cachePath
        if(!azure.isNullOrEmpty()){
            File(azure).run {
                if(exists() && isDirectory){
                    Logger.i("LuaBridge-", "clearCache() azure path:${this.absolutePath}")
                    FileUtils.deleteFilesInDir(this.absolutePath)
                }
            }
        }
        val lua = LuaCallMethod.cachePath
        if(!lua.isNullOrEmpty()){
            File(lua).run {
                if(exists() && isDirectory){
                    Logger.i("LuaBridge-", "clearCache() lua path:${this.absolutePath}")
                    FileUtils.deleteFilesInDir(this.absolutePath)
                }
            }
        }
    }

    /**
     * Adds the folder sizes of both caches in whatever unit FileUtils.getFolderSize returns. A
     * null or empty path adds nothing. Example: Azure 1.5 plus Lua 2.0 gives 3.5, and with neither
     * path set the result is 0.
     */
    fun obtainDirCacheSize(): Float {
        var total = 0f
        val azure = AzureHandler.cachePath

        if(!azure.isNullOrEmpty()){
            val folderSize = FileUtils.getFolderSize(File(azure))
            Logger.i("LuaBridge-", "obtainDirCacheSize() folderSize:$folderSize")
            total += folderSize
        }
        val lua = LuaCallMethod.cachePath
        if(!lua.isNullOrEmpty()){
            val luaSize = FileUtils.getFolderSize(File(lua))
            total += luaSize
            Logger.i("LuaBridge-", "obtainDirCacheSize() luaSize:$luaSize")
        }
        Logger.i("LuaBridge-", "obtainDirCacheSize() total:$total")
        return total
    }

    fun getLuaVersion(): String? {
        return LuaCallMethod.getLuaVersion(LuaBridge.getInstance(app!!).obtainLuaContext())
    }

    // 获取引擎配置
    fun getEngineConfig(): String {
        // Uses the string form of transTarget, which gives "null" before initialization.
        return "$transTarget"
    }

    fun obtainDelimiter(): String? {
        return LuaCallMethod.obtainDelimiter(LuaBridge.getInstance(app!!).obtainLuaContext())
    }

    fun doDetectLanguage(text: String, scene: String): String? {
        return LuaCallMethod.doDetectLanguage(
            LuaBridge.getInstance(app!!).obtainLuaContext(),
            text,
            scene
        )
    }

    /**
     * Destroys the bridge but leaves app, transTarget and kvCacheModel set. hasContext therefore
     * stays true after release.
     */
    fun release(){
        if (!hasContext()) {
            Logger.i(TAG, "release() context is null")
            return
        }
        LuaBridge.getInstance(app!!).onDestroy()
    }

    /**
     * Tests only app. Methods that also need an engine name check transTarget on their own.
     */
    fun hasContext() = app != null

    fun registerGlobalInterface(listener: LuaGlobalErrorListener) {

    }
}
