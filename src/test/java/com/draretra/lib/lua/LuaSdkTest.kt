/*
 * Robolectric tests of the Lua translation SDK against the engine server that EngineRuns.run
 * starts, each run resetting the SDK first. They call TranslationApi as an app would and read
 * replies as JSON with a code and a data object. They also reach TranslateHandler and LuaBridge
 * directly. The server's request counts show what was fetched, cached or retried, and the tracks
 * and reports lists hold what the SDK's listeners received.
 */
package com.draretra.lib.lua

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import com.draretra.lib.lua.azure.AzureHandler
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.core.TranslationApi
import com.draretra.lib.lua.utils.WavMergeUtil
import engineserver.EngineServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LuaSdkTest : EngineRuns() {
    /**
     * Five sentences split at the delimiters . ! ? ; so text-to-speech sends the text in five
     * parts.
     */
    private val long = "First we talk. Then we walk a little further! Is it far? No; it is close to the old town hall by the river."

    @Test
    fun initFetchesConfigDownloadsTheEngineByItsMd5AndLoadsTheScript() = runBlocking {
        // Resetting without a run leaves the SDK with no Application, so obtainLanguage throws and
        // doSpeakToText answers code -1.
        resetSdk()
        assertThrows(RuntimeException::class.java) { runBlocking { TranslationApi.obtainLanguage("hi", "chat") } }
        assertEquals(-1, JSONObject(TranslationApi.doSpeakToText("none.wav", "en", 1)).getInt("code"))

        val first = run()
        assertEquals("Luaj-jse 3.0.1", first.handler().getLuaVersion())
        assertEquals(1, first.hits("POST /config"))
        // The downloaded engine is saved under .lua in the cache dir, with the version 1.0.0 as
        // its first line.
        val engineFile = File(first.app.cacheDir, ".lua/cache_lua.trans")
        assertTrue(engineFile.readText().startsWith("1.0.0\n"))

        // A second run finds the saved engine and does not GET it again.
        val cached = run()
        assertEquals("Luaj-jse 3.0.1", cached.handler().getLuaVersion())
        assertEquals(0, cached.hits("GET /engine"))

        // With the file gone and a checksum the download does not match, the engine is fetched
        // once and no file is kept.
        engineFile.delete()
        val wrongChecksum = run("checksum" to "0".repeat(32))
        wrongChecksum.handler()
        assertEquals(1, wrongChecksum.hits("GET /engine"))
        assertFalse(engineFile.exists())
    }

    @Test
    fun translateWithAndWithoutSourceFromCacheAndTracked() = runBlocking {
        val run = run()
        // The server answers with the target tag and the text upper-cased, and a successful
        // translate track is recorded.
        val result = data(TranslationApi.doTranslate("hello world", "en", "ja"))
        assertEquals("[ja] HELLO WORLD", result.getString("target"))
        assertEquals("en", result.getString("src_lang"))
        assertEquals("translate", run.tracks.last().getString("service_name"))
        assertTrue(run.tracks.last().getBoolean("is_succeed"))

        // With no source given, the SDK picks one from the script: Han gives zh-CN, kana gives ja,
        // Hangul gives ko and Latin gives auto, sent as the source query parameter.
        for ((text, source) in listOf("你好世界" to "zh-CN", "こんにちは" to "ja", "안녕하세요" to "ko", "hello" to "auto")) {
            TranslationApi.doTranslate(text, null, "fr")
            assertTrue(run.server.requests.last().contains("source=$source"))
        }

        // Empty text answers 400, and the failure reaches the report listener under do_translate.
        assertEquals(400, JSONObject(TranslationApi.doTranslate("", "en", "ja")).getInt("code"))
        assertEquals("do_translate", run.reports.last()["lua_method"])

        // The same text and languages again are answered from the cache, so the server's translate
        // count doesn't change.
        val asked = run.hits("POST /examplecorp/translate")
        assertTrue(run.handler().doTranslate("hello world", "en", "ja", -1)!!.cached)
        assertEquals(asked, run.hits("POST /examplecorp/translate"))
    }

    @Test
    fun translateWithLanguagesSkipsTheSourceLanguage() = runBlocking {
        run()
        // The call takes entries out of the list it is given: afterwards only ko is left, with en
        // as the source and ja as the target used.
        val targets = mutableListOf("en", "ja", "ko")
        assertEquals("ja", data(TranslationApi.doTranslateWithLanguages("hello", targets)).getString("target_lang"))
        assertEquals(listOf("ko"), targets)
        // An empty list answers -1, and a list holding only the source language answers -2.
        assertEquals(-1, JSONObject(TranslationApi.doTranslateWithLanguages("hello", mutableListOf())).getInt("code"))
        assertEquals(-2, JSONObject(TranslationApi.doTranslateWithLanguages("hello", mutableListOf("en"))).getInt("code"))
    }

    @Test
    fun detectLanguageIsCachedPerTextAndScene() = runBlocking {
        val run = run()
        // The same text and scene twice make one detect request; a new text, and then the same
        // text in a new scene, make one each, 3 in all.
        assertEquals("ru", TranslationApi.obtainLanguage("привет мир", "chat"))
        assertEquals("ru", TranslationApi.obtainLanguage("привет мир", "chat"))
        assertEquals(1, run.hits("POST /examplecorp/detect"))
        assertEquals("ko", TranslationApi.obtainLanguage("안녕", "chat"))
        TranslationApi.obtainLanguage("привет мир", "mail")
        assertEquals(3, run.hits("POST /examplecorp/detect"))
    }

    @Test
    fun transliterate() = runBlocking {
        run()
        val result = data(TranslationApi.doTransliteration("Привет"))
        assertEquals("Privet", result.getString("target"))
        assertEquals("ru", result.getString("src_lang"))
    }

    @Test
    fun textToSpeechWholeAndSplitWithHttpAndBinaryParts() = runBlocking {
        val run = run()
        // Round trip: speak the text, then give the saved WAV path to speech-to-text and read back
        // what was recognized.
        suspend fun heard(speech: String) = data(TranslationApi.doSpeakToText(data(speech).getString("path"), "en", 1)).getString("text")
        assertEquals("hi there", heard(TranslationApi.doTextToSpeech("hi there", "en")))
        // Empty text answers 400 both with the default voice and with a named voice.
        for (voice in listOf(null, "alto")) {
            assertEquals(400, JSONObject(TranslationApi.doTextToSpeech("", "en", voiceName = voice)).getInt("code"))
        }

        // Recognition loses the sentence punctuation, so the expected text is long with . ! ? ;
        // removed.
        val words = long.replace(Regex("[.!?;]"), "")
        val http = TranslationApi.doTextToSpeech(long, "en")
        assertEquals(words, heard(http))
        // One GET for "hi there" and one for each of the five parts of long: 6.
        assertEquals(6, run.hits("GET /examplecorp/tts"))

        // A voice name sends the parts as POST with voice and rate; rate 1.5 is sent as (1.5 - 1)
        // × 100 = 50.0%, URL-encoded as 50.0%25.
        val binary = TranslationApi.doTextToSpeech(long, "en", voiceName = "alto", rate = 1.5)
        assertEquals(words, heard(binary))
        assertEquals(5, run.server.requests.count { it.startsWith("POST /examplecorp/tts") && "voice=alto" in it && "rate=50.0%25" in it })
        assertTrue(File(data(binary).getString("path")).length() < File(data(http).getString("path")).length())
        // Rates at both ends, 0.2 and 4.0, still give speech that is recognized back.
        for ((rate, text) in listOf(0.2 to "slow words", 4.0 to "fast words")) {
            assertEquals(text, heard(TranslationApi.doTextToSpeech(text, "en", voiceName = "alto", rate = rate)))
        }
        // After the calls, no temp_output.wav from merging the parts is left in the cache path.
        assertFalse(File(LuaCallMethod.cachePath, "temp_output.wav").exists())
    }

    @Test
    fun textToSpeechFailuresAreAnsweredAsFailures() = runBlocking {
        // Loads the handler first, so the SDK is set up before cachePath is swapped.
        run().handler()
        val cache = LuaCallMethod.cachePath
        try {
            // A null cache path and one whose folders don't exist both have to end in code -1; the
            // timeout turns a hang into a test failure.
            for (path in listOf(null, File(cache, "gone/deeper").path)) {
                LuaCallMethod.cachePath = path
                assertEquals(-1, JSONObject(withTimeout(10_000) { TranslationApi.doTextToSpeech("hi there", "en") }).getInt("code"))
            }
        } finally {
            // cachePath is shared static state, so it is restored for the later tests.
            LuaCallMethod.cachePath = cache
        }

        // With the server allowing 2 requests, the third GET gets 429, and the call answers 429
        // without sending the remaining two parts.
        val limited = run("rate_limit" to "2")
        assertEquals(429, JSONObject(TranslationApi.doTextToSpeech(long, "en")).getInt("code"))
        assertEquals(3, limited.hits("GET /examplecorp/tts"))
    }

    @Test
    fun speechToTextByTheLuaEngine() = runBlocking {
        run()
        val wav = data(TranslationApi.doTextToSpeech("hello world", "en")).getString("path")
        val result = data(TranslationApi.doSpeakToText(wav, "en", 1))
        assertEquals("hello world", result.getString("text"))

        // 32000 zero bytes of 16-bit mono at 16000 Hz is 16000 samples, one second of silence,
        // which recognition answers with 422.
        val silence = File.createTempFile("silence", ".wav").apply { writeBytes(WavMergeUtil.pcmToWav(ByteArray(32000), 1, 16000)) }
        assertEquals(422, JSONObject(TranslationApi.doSpeakToText(silence.path, "en", 1)).getInt("code"))
    }

    @Test
    fun bridgeCalls() = runBlocking {
        val run = run()
        val handler = run.handler()
        val bridge = LuaBridge.obtainInstance()
        // The delimiter and region come from the server's config, and getEngineConfig is the
        // toString of the TransTargetTranslate data class.
        assertEquals("[.。!?;；]", handler.obtainDelimiter())
        assertEquals("local", handler.getSDKConfig()!!.region)
        assertEquals("TransTargetTranslate(speech_to_text=lua_stt, text_to_speech=lua_tts, translate=lua_translate, " +
            "transliterate=lua_transliterate, detect_lang=lua_detect)", handler.getEngineConfig())

        // A global Lua function is run by name through the handler, and the global marked counts
        // the calls.
        bridge.executeScript("function mark() marked = (marked or 0) + 1 end")
        handler.doExecutionFunction("mark")
        assertEquals(1L, bridge.executeScript("return marked")!!.toInteger())
        // A Kotlin handler registered as the module twice can be called from Lua, and Lua integers
        // come back through toInteger as Long.
        bridge.registerModule("twice", object : LuaMethodHandler {
            override fun onExecute(arguments: Array<out LuaValue>?) = LuaValue(arguments!![0].toInteger() * 2)
        })
        assertEquals(42L, bridge.executeScript("return twice(21)")!!.toInteger())

        // report turns every field into a string: the Lua number 7 arrives as 7.0, a field not
        // given arrives as "null", and here the map has 10 entries.
        bridge.executeScript("report({ code = 7 })")
        assertEquals(10, run.reports.last().size)
        assertEquals("7.0", run.reports.last()["code"])
        assertEquals("null", run.reports.last()["http_url"])

        // url_encoder encodes a space as %20 and + as %2B; on bad input its first value is empty
        // and its second holds the exception text.
        assertEquals("a%20b%2Bc", bridge.executeScript("local r = url_encoder('encode', 'a b+c') return r").toString())
        assertTrue(bridge.executeScript("local r, e = url_encoder('decode', '%zz') return r .. '|' .. e").toString()
            .matches(Regex("\\|.*Exception.*")))

        // A server started and stopped at once gives a URL that refuses connections; http_request
        // answers the status, 200 or 404, and -1 when it can't connect.
        val stopped = EngineServer.start(mapOf()).apply { stop() }
        val codes = bridge.executeScript("""
            local function code(url) return http_request(url, 'GET', '', {}, 5).code end
            return code('${run.server.url()}/engine/cache_lua.trans') .. ',' .. code('${run.server.url()}/none') .. ',' .. code('${stopped.url()}/')
        """)
        assertEquals("200,404,-1", codes.toString())

        // With a limit of 1, the first translate succeeds and the second answers 429 with this
        // message.
        val limited = run("rate_limit" to "1").handler()
        assertEquals(0, limited.doTranslate("one", "en", "ja", -1)!!.code)
        val tooOften = limited.doTranslate("two", "en", "ja", -1)!!
        assertEquals(429, tooOften.code)
        assertEquals("Too many attempts, try again later.", tooOften.errorMessage)
    }

    @Test
    fun errorListenerCacheAndRelease() = runBlocking {
        val run = run()
        val handler = run.handler()
        // release removes the bridge's modules, so url_encoder and http_request are nil
        // afterwards.
        handler.release()
        val bridge = LuaBridge.obtainInstance()
        assertEquals("true", bridge.executeScript("return url_encoder == nil and http_request == nil").toString())

        val errors = mutableListOf<Throwable>()
        // Building a new handler with an error listener routes errors raised in Lua scripts to
        // that listener.
        TranslateHandler.Builder().setApp(run.app).setTransParamConfig(JSONObject())
            .setScriptFile(File(run.app.cacheDir, ".lua/cache_lua.trans").path)
            .setLuaGlobalErrorListener(object : LuaGlobalErrorListener {
                override fun onError(throwable: Throwable) {
                    errors.add(throwable)
                }
            }).build()
        bridge.executeScript("error('boom')")
        assertTrue(errors.single().message!!.contains("boom"))

        // Two 512 KiB files, one in each cache folder, make 2 × 524288 = 1048576 bytes, 1.0 MB in
        // obtainDirCacheSize; clearCache empties both folders.
        AzureHandler.cachePath = File(run.app.cacheDir, "azure").apply { mkdirs() }.path
        for (dir in listOf(AzureHandler.cachePath, LuaCallMethod.cachePath)) File(dir, "a.wav").writeBytes(ByteArray(512 * 1024))
        assertEquals(1.0f, handler.obtainDirCacheSize(), 0.001f)
        handler.clearCache()
        assertEquals(0.0f, handler.obtainDirCacheSize(), 0.0f)
    }
}
