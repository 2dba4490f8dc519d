/*
 * Decodes an engine from a script file and uses its script data to initialize TranslateControl,
 * then forwards each public call to TranslateControl unchanged. Callers create an instance only
 * through Builder, whose values are passed to the private constructor and used once in the init
 * block. If decoding fails, initialization is skipped and only a warning is logged, yet build()
 * still returns a handler. The handler stores no fields of its own, so every later result comes
 * from TranslateControl.
 */
package com.draretra.lib.lua

import android.app.Application
import com.draretra.lib.lua.azure.msstt.DATA_TYPE
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.azure.msstt.STTEngine
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.core.EngineDecryptHelper
import com.draretra.lib.lua.core.EngineInfo
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TransTargetTranslate
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.Logger
import java.io.FileInputStream
import java.io.InputStream
import org.json.JSONObject

/**
 * The primary constructor takes plain parameters, not properties, so these values are read only by
 * the init block and are not kept on the instance.
 */
class TranslateHandler private constructor(
    transTarget: TransTargetTranslate?,
    scriptPath: String,
    app: Application,
    transParamConfig: JSONObject,
    isNeedCache: Boolean,
    globalErrorListener: LuaGlobalErrorListener?
) {

    companion object {
        const val TAG = "LuaBridge-"
    }

    /**
     * scriptPath.toString() turns a missing path into the text "null", so opening the file fails
     * and init logs the load failure. app and transParamConfig use !!, so build() throws
     * NullPointerException when setApp or setTransParamConfig was not called.
     */
    private constructor(builder: Builder) : this(
        builder.transTarget,
        builder.scriptPath.toString(),
        builder.app!!,
        builder.transParamConfig!!,
        builder.isNeedCache,
        builder.globalErrorListener
    )

    init {
        Logger.i(TAG, "initialization")
        var engineInfo: EngineInfo?
        try {
            // Any exception from opening or decoding the file, such as a missing path, is caught
            // here and treated the same as no engine.
            engineInfo = EngineDecryptHelper.decodeEngine(FileInputStream(scriptPath))
        } catch (e: Exception) {
            engineInfo = null
        }

        // Only a decoded engine leads to TranslateControl.initialization; it receives the engine's
        // scriptData, not the file path.
        if (engineInfo != null) {
            LogUtils.i(TAG, "init engine info:" + engineInfo.version)
            TranslateControl.initialization(
                transTarget,
                engineInfo.scriptData,
                app,
                transParamConfig,
                isNeedCache,
                globalErrorListener
            )
        } else {
            LogUtils.w(TAG, "init error because engine load failure")
        }
    }

    /**
     * Setters are private, so fields change only through these chained methods, each of which
     * returns the same builder. Each build() call creates a new handler, which decodes the file
     * again and may initialize TranslateControl again.
     */
    class Builder {
        var transTarget: TransTargetTranslate? = null
            private set
        var scriptPath: String? = null
            private set
        var app: Application? = null
            private set
        var transParamConfig: JSONObject? = null
            private set
        var debug: Boolean = false
            private set
        /**
         * Caching is on unless setNeedCache(false) is called before build().
         */
        var isNeedCache: Boolean = true
            private set
        var globalErrorListener: LuaGlobalErrorListener? = null
            private set


        fun setTarget(transTarget: TransTargetTranslate): Builder {
            this.transTarget = transTarget
            return this
        }

        fun setNeedCache(isNeedCache: Boolean): Builder {
            this.isNeedCache = isNeedCache
            return this
        }

        fun setApp(app: Application): Builder {
            this.app = app
            return this
        }

        fun setTransParamConfig(transParamConfig: JSONObject): Builder {
            this.transParamConfig = transParamConfig
            return this
        }

        fun setScriptFile(path: String): Builder {
            this.scriptPath = path
            return this
        }


        fun setDebug(debug: Boolean): Builder {
            this.debug = debug
            return this
        }

        fun setLuaGlobalErrorListener(globalErrorListener: LuaGlobalErrorListener): Builder {
            this.globalErrorListener = globalErrorListener
            return this
        }


        fun build(): TranslateHandler {
            return TranslateHandler(this)
        }
    }

    //注册 Lua 访问http 模块
    fun registerReportHttpModule(listenerLuaReport: LuaReportHttpListener) {
        TranslateControl.registerReportHttpModule(listenerLuaReport)
    }

    //注册 Lua 事件上报模块
    fun registerDataReportModule(dataReportListener: LuaDataReportListener) {
        TranslateControl.registerDataReportModule(dataReportListener)
    }

    /**
     * 获取lua对应的缓存绝对路径
     */
    fun obtainCacheAbsolutePath(): String? {
        return TranslateControl.obtainCacheAbsolutePath()
    }

    /**
     *执行lua翻译方法
     *
     * @param text         输入源
     * @param source       语言源
     * @param pTarget      目标语言
     * @param trans_ts     发送时间戳
     * @return TranslateResponse
     */
    fun doTranslate(
        text: String,
        source: String,
        pTarget: String,
        trans_ts: Long
    ): TranslateResponse? {
        // The response is nullable and is returned exactly as TranslateControl gives it, with
        // trans_ts passed along untouched.
        return TranslateControl.doTranslate(text, source, pTarget, trans_ts)
    }


    /**
     *TTS
     *
     * @param text 输入语料内容
     * @param voiceName 音频音色
     * @return TranslateResponse
     */
    suspend fun doTextToSpeech(
        text: String,
        target: String,
        participle: Boolean,
        voiceName: String? = null,
        rate: Double = 0.0
    ): TranslateResponse? {
        // This must run inside a coroutine. A null voiceName and a rate of 0.0 are passed on as
        // they are, so any fallback for them is left to TranslateControl.
        return TranslateControl.doTextToSpeech(text, target, participle,voiceName,rate)
    }

    fun hasToken(): Boolean {
        return TranslateControl.hasToken()
    }

    /**
     * token and region are handed over together in one call; hasToken reports the state
     * afterwards.
     */
    fun refreshToken(token: String, region: String) {
        TranslateControl.refreshToken(token, region)
    }

    /**
     * This overload takes the audio as a byte array; the one below takes an InputStream, and both
     * report results through the given callback.
     */
    fun translate4Live(language: String?, data: ByteArray, callback: STTCallBack) {
        TranslateControl.translate4Live(language, data, callback)
    }

    fun getSttEngine(): STTEngine? {
        return TranslateControl.getSttEngine()
    }

    fun translate4Live(language: String?, inputStream: InputStream, callback: STTCallBack) {
        TranslateControl.translate4Live(language, inputStream, callback)
    }

    /**
     * Audio comes from the microphone rather than from the caller, with type telling
     * TranslateControl which DATA_TYPE to use; stopStt4Live ends the live session.
     */
    fun translate4LiveWithMicrophone(language: String?, type: DATA_TYPE, callback: STTCallBack) {
        TranslateControl.translate4LiveWithMicrophone(language, type, callback)
    }

    fun stopStt4Live() {
        TranslateControl.stopStt4Live()
    }

    /**
     * 获取单词边界的缓存
     */
    fun getWordBoundaryCacheMap(text: String, target: String): Map<Long, TransWordBoundary?>? {
        // The map is keyed by Long, and both the map and each value may be null.
        return TranslateControl.getWordBoundaryCacheMap(text, target)
    }

    fun doSpeechToText(audioContent: String, language: String, duration: Int): TranslateResponse? {
        return TranslateControl.doSpeechToText(audioContent, language, duration)
    }

    /**
     * 转译
     */

    fun doTransliterate(text: String, target: String): TranslateResponse? {
        return TranslateControl.doTransliterate(text, target)
    }

    /**
     * get azure configs
     */
    fun getSDKConfig(): TransAzureConfig? {
        // The Azure settings come from TranslateControl.obtainAzureEndPoint, despite the
        // getSDKConfig name.
        return TranslateControl.obtainAzureEndPoint()
    }

    /**
     * get text processing delimiter specification
     */
    fun obtainDelimiter(): String? {
        return TranslateControl.obtainDelimiter()
    }


    fun doDetectLanguage(text: String, scene: String): String? {
        return TranslateControl.doDetectLanguage(text, scene)
    }

    fun doExecutionFunction(method: String) {
        TranslateControl.doExecutionFunction(method)
    }

    fun obtainCurrentAudioPath(): String? {
        return TranslateControl.obtainCurrentAudioPath()
    }

    /**
     *lua版本号（非引擎版本）
     */
    fun getLuaVersion(): String? {
        // This reports the script's own version, separate from the engine version logged during
        // init.
        return TranslateControl.getLuaVersion()
    }

    fun getEngineConfig(): String {
        return TranslateControl.getEngineConfig()
    }

    fun clearCache() {
        TranslateControl.clearCache()
    }

    fun release() {
        TranslateControl.release()
    }

    /**
     * The cache size is returned as a Float exactly as TranslateControl computes it.
     */
    fun obtainDirCacheSize(): Float {
        return TranslateControl.obtainDirCacheSize()
    }

}
