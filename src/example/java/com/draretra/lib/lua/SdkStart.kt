package com.draretra.lib.lua

import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.core.AppInfoHandler
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.core.EnvHandler
import com.draretra.lib.lua.core.TranslationApi
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.WavMergeUtil
import engineserver.EngineServer
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The translation SDK's example: starts the stand-in engine server in-process, inits the SDK
 * against its URL and prints the JSON of each call on your text and WAV (16 kHz 16-bit mono PCM;
 * without one, the WAV that text-to-speech wrote, and it stops there when none was written), then
 * assesses that WAV against the text and recognizes it live from 100 ms chunks (Microsoft speech). -Dtext_to_speech and -Dspeech_to_text are the server's
 * settings of those names: "azure" sends text-to-speech and speech-to-text to Microsoft.
 * Run with: mvn -q test -Dtest=SdkStart -Dtext="Good morning. It is sunny!" -Dwav=path/to/speech.wav
 */
@RunWith(RobolectricTestRunner::class)
class SdkStart {
    @Test
    fun start() = runBlocking {
        val text = System.getProperty("text") ?: "Good morning. It is sunny!"
        val server = EngineServer.start(listOf("text_to_speech", "speech_to_text")
            .mapNotNull { setting -> System.getProperty(setting)?.let { setting to it } }.toMap())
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
        val wav = System.getProperty("wav") ?: JSONObject(speech).optJSONObject("data")?.getString("path")
        if (wav == null) {
            server.stop()
            return@runBlocking
        }
        println("doSpeakToText -> " + TranslationApi.doSpeakToText(wav, "en", 1))

        // Microsoft speech: the WAV assessed against the text, then recognized live from 100 ms chunks
        val answers = LinkedBlockingQueue<String>()
        TranslationApi.doVoiceTestRecognizer(text, "en-US", wav) { answers.add(it) }
        println("doVoiceTestRecognizer -> " + answers.poll(20, TimeUnit.SECONDS))
        val handler = EngineConfigHelper.requestConfig(app)
        val live = object : STTCallBack {
            override fun onComplete(result: TranslateResponse) {
                println("translate4Live -> ${if (result.partEnd) "final" else "partial"} ${result.resultId}: ${result.result}")
                answers.add(result.result ?: "")
            }

            override fun onRenewToken() = TransAzureConfig().also {
                val sts = EngineConfigHelper.requestSTSKey("live", "azure", "access_token")!!
                handler.refreshToken(sts.token, sts.region)
            }
        }
        live.onRenewToken()
        val pcm = WavMergeUtil.pcmOf(File(wav).readBytes()) + ByteArray(32000)
        for (at in pcm.indices step 3200) handler.translate4Live("en-US", pcm.copyOfRange(at, minOf(pcm.size, at + 3200)), live)
        while (answers.poll(2, TimeUnit.SECONDS) != null) continue
        handler.stopStt4Live()
        server.stop()
    }
}
