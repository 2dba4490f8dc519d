package com.draretra.lib.lua

import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.core.AppInfoHandler
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.core.EnvHandler
import com.draretra.lib.lua.core.TranslationApi
import engineserver.EngineServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The translation SDK's example: starts the stand-in engine server in-process, inits the SDK
 * against its URL and prints the JSON of each call on your text and WAV (16-bit mono PCM; without
 * one, the WAV that text-to-speech wrote).
 * Run with: mvn -q test -Dtest=SdkStart -Dtext="Good morning. It is sunny!" -Dwav=path/to/speech.wav
 */
@RunWith(RobolectricTestRunner::class)
class SdkStart {
    @Test
    fun start() = runBlocking {
        val text = System.getProperty("text") ?: "Good morning. It is sunny!"
        val server = EngineServer.start(mapOf())
        val app = RuntimeEnvironment.getApplication()
        EngineSDK.init(app, object : AppInfoHandler {
            override fun obtainUserId() = 1
            override fun obtainAppName() = "bravino"
            override fun obtainAppVersion() = "1.0.0"
            override fun obtainChannel() = "example"
            override fun obtainBuild() = "1"
        }, object : EnvHandler {
            override fun obtainEndPoint() = server.url()
        }, object : LuaReportHttpListener {
            override fun onExecute(map: HashMap<String, String>) = println("engine report -> $map")
        }, null, null, app.cacheDir.path)

        println("doTranslate -> " + TranslationApi.doTranslate(text, targetLanguage = "de"))
        println("doTranslateWithLanguages -> " + TranslationApi.doTranslateWithLanguages(text, mutableListOf("en", "fr")))
        println("obtainLanguage -> " + TranslationApi.obtainLanguage(text, "example"))
        println("doTransliteration -> " + TranslationApi.doTransliteration(text))
        val speech = TranslationApi.doTextToSpeech(text)
        println("doTextToSpeech -> $speech")
        val wav = System.getProperty("wav") ?: JSONObject(speech).getJSONObject("data").getString("path")
        println("doSpeakToText -> " + TranslationApi.doSpeakToText(wav, "en", 1))
        server.stop()
    }
}
