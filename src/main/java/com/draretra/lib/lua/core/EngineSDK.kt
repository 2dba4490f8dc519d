package com.draretra.lib.lua.core

import android.app.Application
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener

/**
 * The SDK's entry: init keeps what the caller gives and hands the Application to TranslationApi.
 */
object EngineSDK {
    private var appInfoHandler: AppInfoHandler? = null
    private var envHandler: EnvHandler? = null
    private var reportHttpListener: LuaReportHttpListener? = null
    private var serviceTrackListener: ServiceTrackListener? = null
    private var msSpeechLogPath: String? = null
    private var cacheDir: String? = null

    /**
     * @param envHandler its obtainEndPoint() is the engine server's base URL
     * @param reportHttpListener gets the Lua script's failure reports
     * @param serviceTrackListener gets the tracking event of every service call
     * @param msSpeechLogPath file for the speech SDK's own log, or null for none
     * @param cacheDir folder where recorded assessment audio is saved
     */
    fun init(
        application: Application,
        appInfoHandler: AppInfoHandler,
        envHandler: EnvHandler,
        reportHttpListener: LuaReportHttpListener,
        serviceTrackListener: ServiceTrackListener?,
        msSpeechLogPath: String?,
        cacheDir: String?
    ) {
        this.appInfoHandler = appInfoHandler
        this.envHandler = envHandler
        this.reportHttpListener = reportHttpListener
        this.serviceTrackListener = serviceTrackListener
        this.msSpeechLogPath = msSpeechLogPath
        this.cacheDir = cacheDir
        TranslationApi.initApp(application)
    }

    /**
     * The obtain calls below that return a handler throw before init.
     */
    fun obtainAppInfoHandler(): AppInfoHandler = appInfoHandler!!

    fun obtainEnvHandler(): EnvHandler = envHandler!!

    fun obtainReportHttpListener(): LuaReportHttpListener = reportHttpListener!!

    fun obtainServiceTrackListener(): ServiceTrackListener? = serviceTrackListener

    fun obtainMsSpeechLogPath(): String? = msSpeechLogPath

    fun obtainCacheDir(): String? = cacheDir
}
