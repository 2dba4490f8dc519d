/*
 * Drives the engine's Microsoft speech paths under Robolectric: text to speech with word
 * boundaries and its cache, file speech to text with STS tokens and language mapping,
 * pronunciation assessment from files, streams and a microphone, live recognition from chunks,
 * streams and the microphone, BCP lookups, and failures without a key or token. Audio comes from
 * the speech SDK's synthesizer and is stripped to raw PCM. It is then wrapped into temp WAV files,
 * fed as streams, or read through AudioRecord. Results often arrive through the main looper, so
 * next and offMain idle the shadow main looper while they wait. Each test first calls the
 * inherited run with the engine settings it needs.
 */
package com.draretra.lib.lua

import android.os.Looper
import com.draretra.lib.lua.azure.AzureHandler
import com.draretra.lib.lua.azure.BCPMappingV1
import com.draretra.lib.lua.azure.msstt.DATA_TYPE
import com.draretra.lib.lua.azure.msstt.MicroSoft4PronAssess
import com.draretra.lib.lua.azure.msstt.MicroSoft4PronAssessBK
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.azure.msstt.STTLifeCycleCallback
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.EngineSTSHelper
import com.draretra.lib.lua.core.StsData
import com.draretra.lib.lua.core.TranslationApi
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.TransUtil
import com.draretra.lib.lua.utils.WavMergeUtil
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog

/** What a speech callback was given, taken when it was called (the managers reuse one response). */
private data class Heard(val text: String?, val id: String?, val partEnd: Boolean, val error: String?, val json: String?)

/**
 * Robolectric shadows Looper, AudioRecord and Log, so the tests can feed recordings and read the
 * engine's log lines through ShadowLog.
 */
@RunWith(RobolectricTestRunner::class)
class MicrosoftSpeechTest : EngineRuns() {
    /** The stand-in service's speech of the text: 16 kHz 16-bit mono samples, without a header. */
    private fun speech(text: String): ByteArray {
        // The key and region are fixed strings, and audioData is a complete WAV file.
        val wav = SpeechSynthesizer(SpeechConfig.fromSubscription("key", "local"), null).SpeakText(text).audioData
        // Skipping the 44-byte canonical WAV header leaves raw PCM, so phrases can be joined and
        // padded with silence before being wrapped again.
        return wav.copyOfRange(44, wav.size)
    }

    /**
     * Each call writes a new temp file, with one channel at 16000 Hz to match the format of
     * speech.
     */
    private fun wavFile(pcm: ByteArray) =
        File.createTempFile("voice", ".wav").apply { writeBytes(WavMergeUtil.pcmToWav(pcm, 1, 16000)) }.path

    /**
     * 16000 zero bytes are 8000 samples, half a second at 32000 bytes per second; tests that
     * expect an utterance to end append two of them after the speech.
     */
    private val halfSecond = ByteArray(16000)

    /** Drops the STS token that EngineSTSHelper keeps, so the next one comes from the server. */
    private fun expireSts() = EngineSTSHelper.activeApiKey("voice_evaluation", StsData())

    /**
     * Takes the first NBest entry's PronScore; if any level is missing, JSONObject throws and the
     * test fails.
     */
    private fun pronScore(json: JSONObject) =
        json.getJSONArray("NBest").getJSONObject(0).getJSONObject("PronunciationAssessment").getDouble("PronScore")

    /** The next item, within 20 s, while the main looper runs what is posted to it. */
    private fun <T> LinkedBlockingQueue<T>.next(): T? {
        // 2000 polls of up to 10 ms each give the 20 s limit; the looper is idled before each
        // poll, so callbacks posted to it can run and fill the queue.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        // On timeout the result is null, and the callers' !! then fails the test.
        return null
    }

    /** Runs a call that switches to Dispatchers.Main, which is this test's own thread. */
    private fun <T> offMain(block: suspend () -> T): T {
        // The block runs on an IO thread so that, when it switches to Dispatchers.Main, this
        // thread is free to idle the main looper; blocking on it at once would leave that posted
        // work unrun.
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        // Idles every 5 ms until the call is done, with no time limit.
        while (!call.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The call has already completed, so await returns at once or rethrows the block's
        // exception.
        return runBlocking { call.await() }
    }

    /**
     * Each Heard copies the response fields at the moment onComplete runs; longMode is only
     * reported through getLongMode.
     */
    private fun callback(heard: LinkedBlockingQueue<Heard>, longMode: Boolean = false) = object : STTCallBack {
        override fun onComplete(result: TranslateResponse) {
            heard.add(Heard(result.result, result.resultId, result.partEnd, result.errorMessage, result.assessmentStr))
        }

        override fun onRenewToken() = TransAzureConfig().apply {
            // Renewal asks for a live Azure STS key; if none comes back, key and region are both
            // left null.
            val sts = EngineConfigHelper.requestSTSKey("live", "azure", "access_token")
            key = sts?.token
            region = sts?.region
        }

        override fun getLongMode() = longMode
    }

    /**
     * The microphone: AudioRecord reads the audio, then, as a recorder does, silence at ten times
     * the speed of real time while it records; reads counts the reads.
     */
    private class Microphone(private val audio: ByteArray) : ShadowAudioRecord.AudioRecordSource {
        /**
         * Volatile because the recording thread updates these while the test thread reads them.
         */
        @Volatile
        var at = 0
        @Volatile
        var reads = 0

        /**
         * For example, with 3200 bytes left and size 1280, it copies 1280 bytes and advances at;
         * once at reaches audio.size, n is 0 and silence follows.
         */
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            reads++
            val n = minOf(size, audio.size - at)
            if (n > 0) {
                System.arraycopy(audio, at, data, offset, n)
                at += n
                return n
            }
            data.fill(0, offset, offset + size)
            // Real time for size bytes is size/32 ms, so size/320 ms is ten times faster: 3200
            // bytes sleep 10 ms instead of 100.
            Thread.sleep(size / 320L)
            // It always reports a full read, so the recorder never sees the end of data and keeps
            // reading until it is stopped.
            return size
        }

        init {
            // Because of this registration, just constructing a Microphone, even one that is not
            // kept, routes the following AudioRecord reads to it.
            ShadowAudioRecord.setSource(this)
        }
    }

    @Test
    fun azureTextToSpeechWithWordBoundariesServedFromTheCacheOnRepeat() = runBlocking {
        val run = run("text_to_speech" to "azure")
        val text = "Hello world, how are you?"
        val first = data(TranslationApi.doTextToSpeech(text, "en"))
        val boundaries = first.getJSONArray("word_boundary")
        // The offsets are the character positions of each word in text; for example, "how" starts
        // at 13.
        assertEquals(listOf(0, 6, 13, 17, 21), (0 until 5).map { boundaries.getJSONObject(it).getInt("text_offset") })
        assertEquals("how", boundaries.getJSONObject(2).let { text.substring(it.getInt("text_offset")).take(it.getInt("word_length")) })
        assertEquals(listOf(100, 620, 1140, 1500, 1860), (0 until 5).map { boundaries.getJSONObject(it).getInt("audio_offset") })
        assertFalse(first.getBoolean("cached"))
        // 44 header bytes plus 2 * 16 * 2200 = 70400 bytes of PCM, which at 32 bytes per ms is
        // 2200 ms of audio.
        assertEquals(44L + 2 * 16 * 2200, File(first.getString("path")).length())

        // Asking again with the same text and language must return cached with the same path and
        // boundaries.
        val repeat = data(TranslationApi.doTextToSpeech(text, "en"))
        assertTrue(repeat.getBoolean("cached"))
        assertEquals(first.getString("path"), repeat.getString("path"))
        assertEquals(boundaries.toString(), repeat.getJSONArray("word_boundary").toString())
        assertEquals(listOf(100L, 620L, 1140L, 1500L, 1860L), run.handler().getWordBoundaryCacheMap(text, "en")!!.keys.toList())

        // kept is taken before another doTextToSpeech call; its two boundaries must survive that
        // later call.
        val kept = run.handler().doTextToSpeech("good day", "en", false)!!
        run.handler().doTextToSpeech("see you tomorrow", "en", false)
        assertEquals(2, kept.wordBoundary!!.size)
        // Text containing & and > is synthesized and then recognized back, and the symbols do not
        // appear in the recognized text.
        val salt = data(TranslationApi.doTextToSpeech("Salt & pepper > sugar", "en")).getString("path")
        assertEquals("Salt pepper sugar", data(TranslationApi.doSpeakToText(salt, "en", 1)).getString("text"))
    }

    @Test
    fun speakToTextByMicrosoftWithTheServersStsTokenAndMappedLanguages() = runBlocking {
        val run = run("speech_to_text" to "azure")
        // Clearing the token makes the first recognition fetch one; the hits count then shows that
        // all three languages share a single POST /sts.
        expireSts()
        val wav = wavFile(speech("hello world"))
        // Each given code is mapped before use, and the log records the mapped code: en_US becomes
        // en-US, JP becomes ja-JP and zh becomes zh-CN.
        for ((given, used) in listOf("en_US" to "en-US", "JP" to "ja-JP", "zh" to "zh-CN")) {
            assertEquals("hello world", data(TranslationApi.doSpeakToText(wav, given, 1)).getString("text"))
            assertTrue(ShadowLog.getLogsForTag("TranslationApi").any { it.msg == "sttByMS use language:$used" })
        }
        assertEquals(1, run.hits("POST /sts"))
        // A code with no mapping makes doSpeakToText answer with code -1.
        assertEquals(-1, JSONObject(TranslationApi.doSpeakToText(wav, "xx_YY", 1)).getInt("code"))

        // Six seconds of silence (6 * 32000 bytes) separate the two phrases; both are recognized
        // and joined without a space.
        val paused = wavFile(speech("hello world") + ByteArray(6 * 32000) + speech("good day"))
        assertEquals("hello worldgood day", data(TranslationApi.doSpeakToText(paused, "en", 1)).getString("text"))
        // No descriptor listed under /proc/self/fd may still point at the WAV file once
        // recognition returns.
        assertEquals(0, File("/proc/self/fd").listFiles()!!.count { it.canonicalPath == File(paused).canonicalPath })
    }

    @Test
    fun microsoftHearsTheLuaEnginesSpeechAndTheLuaEngineHearsAzures() = runBlocking {
        val text = "The quick brown fox jumps"
        // Each pass sets one service to azure, so one side speaks the text and the other
        // recognizes it.
        for (settings in listOf("speech_to_text" to "azure", "text_to_speech" to "azure")) {
            run(settings)
            expireSts()
            val wav = data(TranslationApi.doTextToSpeech(text, "en")).getString("path")
            assertEquals(text, data(TranslationApi.doSpeakToText(wav, "en", 1)).getString("text"))
        }
    }

    @Test
    fun voiceTestAssessesTheWavAgainstItsReferenceText() = runBlocking {
        run()
        val answers = LinkedBlockingQueue<String>()
        // The answer arrives as a JSON string through the lambda, and next idles the looper until
        // it comes.
        TranslationApi.doVoiceTestRecognizer("Hello, world!", "en-US", wavFile(speech("hello world"))) { answers.add(it) }
        val answer = JSONObject(answers.next()!!)
        assertEquals(0, answer.getJSONObject("data").getInt("code"))
        assertEquals(100.0, pronScore(answer.getJSONObject("data").getJSONObject("assessment")), 0.0)
        assertEquals("stt", answer.getJSONObject("track").getString("service_name"))

        // The reference has four words but only two are spoken, so CompletenessScore is 50.
        TranslationApi.doVoiceTestRecognizer("Hello, world! Good day.", "en-US", wavFile(speech("hello world"))) { answers.add(it) }
        val scores = JSONObject(answers.next()!!).getJSONObject("data").getJSONObject("assessment")
            .getJSONArray("NBest").getJSONObject(0).getJSONObject("PronunciationAssessment")
        assertEquals(50.0, scores.getDouble("CompletenessScore"), 0.0)
    }

    @Test
    fun pronAssessBkGivesOneResultPerUtterance() {
        run().handler()
        val heard = LinkedBlockingQueue<Heard>()
        MicroSoft4PronAssessBK.getInstance().assess("hello world", "en-US", ByteArrayInputStream(speech("hello world")), callback(heard))
        assertEquals(100.0, pronScore(JSONObject(heard.next()!!.json!!)), 0.0)
        // No second callback arrives within 300 ms: one utterance gives exactly one result.
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS))

        // One second of silence between the phrases splits them into two utterances in long mode.
        val twice = speech("hello world") + halfSecond + halfSecond + speech("good day")
        MicroSoft4PronAssessBK.getInstance().assess("hello world good day", "en-US", ByteArrayInputStream(twice), callback(heard, true))
        val results = listOf(heard.next()!!, heard.next()!!, heard.next()!!)
        // Two results carry DisplayText, and a third carries a cancel error and no JSON.
        assertEquals(listOf("hello world", "good day", null), results.map { it.json?.let { json -> JSONObject(json).getString("DisplayText") } })
        assertEquals(listOf(null, null, true), results.map { it.error?.startsWith("cancel") })
    }

    @Test
    fun anAssessmentStartedFromTheLastOnesAnswerIsNotStoppedByIt() {
        run().handler()
        val heard = LinkedBlockingQueue<Heard>()
        // then records the result and only afterwards starts the next assessment from inside
        // onComplete, so the second run begins while the first is still finishing.
        fun then(next: () -> Unit) = object : STTCallBack by callback(heard) {
            override fun onComplete(result: TranslateResponse) {
                callback(heard).onComplete(result)
                next()
            }
        }
        fun displayed() = JSONObject(heard.next()!!.json!!).getString("DisplayText")

        val assessment = MicroSoft4PronAssess()
        fun assess(text: String, callBack: STTCallBack) {
            assessment.startPron(text, "en-US", callBack)
            assessment.assess(ByteArrayInputStream(speech(text)))
            // startPron, assess and stop are called in this order on the same instance for each
            // phrase.
            assessment.stop()
        }
        assess("hello world", then { assess("good day", callback(heard)) })
        assertEquals(listOf("hello world", "good day"), listOf(displayed(), displayed()))

        val bk = MicroSoft4PronAssessBK.getInstance()
        bk.assess("hello world", "en-US", ByteArrayInputStream(speech("hello world")), then {
            bk.assess("good day", "en-US", ByteArrayInputStream(speech("good day")), callback(heard))
        })
        assertEquals(listOf("hello world", "good day"), listOf(displayed(), displayed()))
    }

    @Test
    fun microphoneAssessmentSavesTheRecordingAndAnswersTheAssessment() {
        val run = run()
        val audio = speech("hello world")
        val microphone = Microphone(audio)
        val answers = LinkedBlockingQueue<String>()
        // startMicroAssessment switches to the main dispatcher, hence offMain; it returns the
        // handle that stopMicroAssessment takes.
        val assessment = offMain {
            TranslationApi.startMicroAssessment("hello world", "en-US", "Unknown", { answers.add(it) }) { answers.add("first frame") }
        }
        // The last lambda fires on the first recorded frame.
        assertEquals("first frame", answers.next())
        // Waits until all the speech has been read; after that the microphone returns only
        // silence.
        while (microphone.at < audio.size) Thread.sleep(10)
        TranslationApi.stopMicroAssessment(assessment)

        val answer = data(answers.next()!!)
        assertEquals(100.0, pronScore(answer.getJSONObject("assessment")), 0.0)
        assertTrue(answer.getLong("duration") > 0)
        val saved = File(answer.getString("voice_path"))
        assertEquals(run.app.cacheDir, saved.parentFile)
        // The saved WAV holds a 44-byte header followed by exactly the speech bytes.
        assertArrayEquals(audio, saved.readBytes().copyOfRange(44, 44 + audio.size))

        // Unstopped, it ends after the end silence, still recording.
        Microphone(audio)
        offMain { TranslationApi.startMicroAssessment("hello world", "en-US", "Unknown", { answers.add(it) }) {} }
        assertTrue(data(answers.next()!!).getLong("duration") > 0)
    }

    @Test
    fun liveSpeechToTextFromChunksSharesOneIdPerUtterance() {
        val handler = run().handler()
        // Stops any leftover live session, so the first translate4Live starts without a token.
        handler.stopStt4Live()
        val heard = LinkedBlockingQueue<Heard>()
        val lifeCycle = mutableListOf<String>()
        val lifeCycleCallback = object : STTLifeCycleCallback {
            override fun onSTTStart() { lifeCycle.add("start") }
            override fun onSTTStop() { lifeCycle.add("stop") }
        }
        handler.getSttEngine()!!.registerSttLifeCycleCallback(lifeCycleCallback)
        fun say(language: String, audio: ByteArray) {
            // Sends 3200-byte chunks, a tenth of a second each, and the last chunk may be shorter.
            for (at in audio.indices step 3200) handler.translate4Live(language, audio.copyOfRange(at, minOf(audio.size, at + 3200)), callback(heard))
        }
        val hello = speech("hello world")
        say("en-US", hello + halfSecond + halfSecond)
        // Without a token nothing is heard within 300 ms, and hasToken stays false.
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS))
        assertFalse(handler.hasToken())

        // Once refreshToken is given a fresh STS key, the same audio yields results.
        val sts = EngineConfigHelper.requestSTSKey("live", "azure", "access_token")!!
        handler.refreshToken(sts.token, sts.region)
        say("en-US", hello + halfSecond + halfSecond)
        val utterance = listOf(heard.next()!!, heard.next()!!, heard.next()!!)
        // Two partial results and then the final one with partEnd true, all sharing one resultId.
        assertEquals(listOf("hello", "hello world", "hello world"), utterance.map { it.text })
        assertEquals(listOf(false, false, true), utterance.map { it.partEnd })
        assertEquals(1, utterance.map { it.id }.toSet().size)
        assertTrue(handler.hasToken())

        // The language changes in the pause between the words: the old recognizer ends with the
        // first word, and a new one hears only the second.
        val split = 2 * (1600 + 5 * 1280 + 960)
        say("en-US", hello.copyOfRange(0, split))
        val partial = heard.next()!!
        // Switching to de-DE finalizes "hello" under the old id, and a second id hears "world".
        say("de-DE", hello.copyOfRange(split, hello.size) + halfSecond + halfSecond)
        val switched = listOf(partial, heard.next()!!, heard.next()!!, heard.next()!!)
        assertEquals(listOf("hello", "hello", "world", "world"), switched.map { it.text })
        assertEquals(listOf(false, true, false, true), switched.map { it.partEnd })
        assertEquals(2, switched.map { it.id }.toSet().size)

        // A long silence gives a no-match with no text, and speech after it no error.
        say("de-DE", ByteArray(6 * 32000) + speech("good day") + halfSecond + halfSecond)
        val afterSilence = listOf(heard.next()!!, heard.next()!!)
        assertEquals(listOf(null, "good"), afterSilence.map { it.text })
        // After the silence, the first result has an error and null text, and the next is a
        // partial "good" without an error.
        assertEquals(listOf(true, false), afterSilence.map { it.error != null })

        handler.stopStt4Live()
        assertFalse(handler.hasToken())
        // Despite the language switch, the lifecycle callback saw only one start and one stop.
        assertEquals(listOf("start", "stop"), lifeCycle)
        handler.getSttEngine()!!.unRegisterSttLifeCycleCallback(lifeCycleCallback)
    }

    @Test
    fun liveSpeechToTextFromAStreamAndFromTheMicrophoneUntilStopped() {
        val handler = run().handler()
        val audio = speech("hello world") + halfSecond + halfSecond
        val heard = LinkedBlockingQueue<Heard>()
        // The stream overload reads the whole input, and only the first result's text is checked.
        handler.translate4Live("en-US", ByteArrayInputStream(audio), callback(heard))
        assertEquals("hello world", heard.next()!!.text)

        val microphone = Microphone(audio)
        // This path reads through AudioRecord, which the Microphone created just above supplies.
        handler.translate4LiveWithMicrophone("en-US", DATA_TYPE.MICROPHONE, callback(heard))
        val utterance = listOf(heard.next()!!, heard.next()!!, heard.next()!!)
        assertEquals(listOf("hello", "hello world", "hello world"), utterance.map { it.text })
        assertTrue(utterance.last().partEnd)
        assertEquals(1, utterance.map { it.id }.toSet().size)

        // The read count taken 100 ms after stopping must not change over the next 300 ms, showing
        // that recording has ended.
        handler.stopStt4Live()
        Thread.sleep(100)
        val reads = microphone.reads
        Thread.sleep(300)
        assertEquals(reads, microphone.reads)
    }

    @Test
    fun bcpLookupsWithTheEnginesMappingAndTheLists() {
        // With no app set, BCPMappingV1 starts with no map and an empty sparse list.
        TranslateControl.app = null
        assertNull(BCPMappingV1.bcpMap)
        assertEquals(0, BCPMappingV1.bcpSparse.size())

        run().handler()
        // matcherCountry accepts a language or a country code and returns its input when nothing
        // matches, while convertBCPLanguage returns null for a country code.
        TransUtil.setBCP(null)
        assertEquals("ja-JP", TransUtil.matcherCountry("ja"))
        assertEquals("ar-AE", TransUtil.matcherCountry("AE"))
        assertEquals("xx", TransUtil.matcherCountry("xx"))
        assertEquals("zh-CN", TransUtil.convertBCPLanguage("zh"))
        assertEquals("fil-PH", TransUtil.convertBCPLanguage("fil"))
        assertNull(TransUtil.convertBCPLanguage("AE"))
        // The engine's mapping holds 62 entries, and entry 10 of the sparse list is en-US.
        assertEquals(62, BCPMappingV1.bcpMap!!.size)
        assertEquals("en-US", BCPMappingV1.bcpSparse[10].bcp)
    }

    @Test
    fun withoutKeyOrTokenNothingIsSpokenOrRecognized() = runBlocking {
        // An empty azure_key, sts off, a cleared token and an init with nulls together leave no
        // key or region.
        val run = run("text_to_speech" to "azure", "speech_to_text" to "azure", "azure_key" to "", "sts" to "off")
        expireSts()
        AzureHandler.init(run.app, null, null, null)
        val failed = "init azure failed key is null || region is null"
        assertEquals(failed, run.handler().doTextToSpeech("hello", "en", false)!!.errorMessage)
        assertEquals(-1, JSONObject(TranslationApi.doTextToSpeech("hello", "en")).getInt("code"))

        val wav = wavFile(speech("hello world"))
        // File recognition fails here with code -4, unlike the -1 given for an unmapped language.
        assertEquals(-4, JSONObject(TranslationApi.doSpeakToText(wav, "en", 1)).getInt("code"))

        val answers = LinkedBlockingQueue<String>()
        TranslationApi.doVoiceTestRecognizer("hello world", "en-US", wav) { answers.add(it) }
        val voiceTest = data(answers.next()!!)
        assertEquals(-1, voiceTest.getInt("code"))
        assertEquals(failed, voiceTest.getString("message"))

        // Without an STS token the call returns null and answers with an error JSON.
        assertNull(offMain { TranslationApi.startMicroAssessment("hello", "en-US", "Unknown", { answers.add(it) }) {} })
        assertEquals("""{"code":-1,"message":"sts is null"}""", answers.next())

        val heard = LinkedBlockingQueue<Heard>()
        MicroSoft4PronAssessBK.getInstance().assess("hello", "en-US", ByteArrayInputStream(speech("hello")), callback(heard))
        assertEquals(failed, heard.next()!!.error)
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS))
        // The same error results whether renewal gives a config with null fields or onRenewToken
        // returns null.
        MicroSoft4PronAssessBK.getInstance().assess("hello", "en-US", ByteArrayInputStream(speech("hello")), object : STTCallBack by callback(heard) {
            override fun onRenewToken(): TransAzureConfig? = null
        })
        assertEquals(failed, heard.next()!!.error)
    }

    @Test
    fun silenceGivesNoMatch() = runBlocking {
        run("speech_to_text" to "azure")
        // Half a second of silence as a file gives code -1.
        assertEquals(-1, JSONObject(TranslationApi.doSpeakToText(wavFile(halfSecond), "en", 1)).getInt("code"))

        // An empty source makes the microphone return silence from the first read.
        Microphone(ByteArray(0))
        val answers = LinkedBlockingQueue<String>()
        val assessment = offMain {
            TranslationApi.startMicroAssessment("hello", "en-US", "Unknown", { answers.add(it) }) { answers.add("first frame") }
        }
        assertEquals("first frame", answers.next())
        TranslationApi.stopMicroAssessment(assessment)
        // Stopping after silence alone answers code -2 with the InitialSilenceTimeout no-match.
        assertEquals("""{"code":-2,"message":"noMatch - InitialSilenceTimeout"}""", answers.next())
    }
}
