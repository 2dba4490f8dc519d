/*
 * Turns text into speech with the Azure Speech SDK and keeps the audio and per-word timings on
 * disk and in a key-value cache. init stores the region, key and cache model. Each doTextToSpeech
 * call first looks for a WAV file at a path built from text, target and voice, and returns that
 * file with its cached timings if it is there. Otherwise initAzure builds a fresh synthesizer, the
 * text is wrapped in SSML and spoken, and WordEventListener fills the shared wordMap while
 * synthesis runs. The audio is saved, the timings are copied and cached, and close tears the
 * synthesizer down before the call returns.
 */
package com.draretra.lib.lua.azure

import android.app.Application
import com.draretra.lib.lua.entity.LuaCallbackType
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.MD5
import com.draretra.lib.lua.utils.TransUtil
import com.microsoft.cognitiveservices.speech.AudioDataStream
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult
import com.microsoft.cognitiveservices.speech.SpeechSynthesisWordBoundaryEventArgs
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.util.EventHandler
import java.io.File
import java.util.LinkedHashMap
import java.util.regex.Pattern

object AzureHandler {

    /**
     * Directory the WAV files go under; init sets it only when TransUtil returns a path, so a
     * failed lookup keeps the previous value.
     */
    var cachePath: String? = null

    /**
     * Only stored here; each synthesis passes them to initAzure, which builds a new SpeechConfig
     * from them.
     */
    private var mRegion: String? = null
    private var mKey: String? = null

    /**
     * These live for one doTextToSpeech call: initAzure creates them, and close disposes of both
     * and nulls them.
     */
    private var mSynthesizer: SpeechSynthesizer? = null
    private var mSpeechConfig: SpeechConfig? = null
    private var mKvCacheModel: KVCacheModel? = null
    /**
     * True exactly when init got a cache model. It gates writing word timings, while reads still
     * hand the model to TransUtil even when it is null.
     */
    private var isNeedCache: Boolean = false

    /**
     * Path of the last WAV file returned, whether it was read from cache or newly written;
     * volatile so a reader on another thread sees the latest value.
     */
    @Volatile
    private var cacheFile: String? = null

    /**
     * Attached to each new synthesizer; close detaches and nulls it, so the next initAzure makes a
     * fresh one.
     */
    private var wordEventListener: WordEventListener? = null
    /**
     * WordEventListener subtracts this from each event's text offset; it is set before each SSML
     * synthesis and is zero for plain text.
     */
    private var prefixLen = 0

    /**
     * Six %s slots, in order: xml:lang, voice name, speaking style, prosody rate, prosody pitch
     * and the already-escaped text.
     */
    private var ssm =
        "<speak xmlns='http://www.w3.org/2001/10/synthesis' xmlns:mstts='http://www.w3.org/2001/mstts' xmlns:emo='http://www.w3.org/2009/10/emotionml' version='1.0' xml:lang='%s'><voice name='%s'><mstts:express-as style='%s'><prosody rate='%s' pitch='%s'>%s</prosody></mstts:express-as></voice></speak>"

    /**
     * Word timings of the current synthesis, keyed by audio offset in whole milliseconds.
     * WordEventListener fills it and each doTextToSpeech call clears it first, so it is state
     * shared across calls.
     */
    private val wordMap = LinkedHashMap<Long, TransWordBoundary>();

    /**
     * Only records settings and the cache directory; no SDK object is made until a synthesis needs
     * one. Returns the object for chaining.
     */
    @Synchronized
    fun init(
        app: Application?,
        region: String?, key: String?, kvCacheModel: KVCacheModel?
    ): AzureHandler {
        initCacheFile(app, "azure")
        mRegion = region
        mKey = key
        isNeedCache = kvCacheModel != null
        mKvCacheModel = kvCacheModel
        return this
    }


    /**
     * Builds a new config and synthesizer for one call and attaches the word listener. Returns
     * false when region and key are both null or when the SDK throws IllegalStateException.
     */
    private fun initAzure(
        region: String?,
        key: String?,
        target: String,
        joinFilePath: String,
        voiceName: String? = null
    ): Boolean {
        Logger.d("LuaBridge-", "initAzure() region:$region joinFilePath:$joinFilePath")
        if (region == null && key == null) return false

        try {
            mSpeechConfig = SpeechConfig.fromSubscription(key, region)

            // With "auto" the SDK detects the language from an open range; otherwise
            // TransUtil.matcherCountry turns the target into a locale, which is set on the config
            // before the synthesizer is built.
            if ("auto" == target) {
                Logger.d("LuaBridge-", "initAzure() auto")
                mSynthesizer = SpeechSynthesizer(
                    mSpeechConfig,
                    AutoDetectSourceLanguageConfig.fromOpenRange(),
                    null
                )
            } else {
                val language = TransUtil.matcherCountry(target)
                mSpeechConfig?.speechSynthesisLanguage = language
                Logger.d("LuaBridge-", "initAzure() target:$language")
                mSynthesizer = SpeechSynthesizer(mSpeechConfig, null)
            }
            if (mSpeechConfig != null) {
                mSpeechConfig?.speechSynthesisVoiceName = voiceName
            }

            // A listener left from an earlier call is reused only if close has not run since.
            wordEventListener = wordEventListener ?: WordEventListener()
            mSynthesizer?.WordBoundary?.addEventListener(wordEventListener)
        } catch (e: IllegalStateException) {
            return false
        }

        return true
    }

    private fun initCacheFile(app: Application?, cacheAudioName: String) {
        TransUtil.initCacheFile(app, cacheAudioName)?.apply {
            Logger.d("LuaBridge-", "initCacheFile:$this")
            cachePath = this
        }
    }

    /**
     * Uses the same cache key form as doTextToSpeech and a file path with no voice. With no such
     * WAV it runs a full synthesis, which writes the file and cache, and returns the fresh
     * timings; otherwise it reads the cached map.
     */
    fun getWordBoundaryCacheMap(
        text: String,
        target: String
    ): Map<Long, TransWordBoundary>? {
        val cacheKey = (text.hashCode().toString() + "_" + target + "_azure")
        val joinFile = TransUtil.joinFilePath(text, target, cachePath, false, null)
        val file = File(joinFile)
        if (!file.exists()) {
            val response = doTextToSpeech(text, target)
            return response.wordBoundary
        }
        return TransUtil.obtainTransCacheMap(cacheKey, mKvCacheModel)
    }

    fun doTextToSpeech(
        text: String,
        target: String,
        voiceName: String? = null,
        rate: Double = 0.0
    ): TranslateResponse {
        // For text "hi" and target "en" the key is the hash of "hi" followed by "_en_azure";
        // getWordBoundaryCacheMap builds the same form, so both must change together.
        val cacheKey = text.hashCode().toString() + "_" + target + "_azure"
        Logger.d("LuaBridge-", "doTextToSpeech() key:$cacheKey")

        // Clearing before anything else keeps the previous call's timings out of this response.
        if (wordMap.size > 0) {
            Logger.d("LuaBridge-", "clear map ...")
            prefixLen = 0
            wordMap.clear()
        }

        val response = TranslateResponse()
        response.engine = "azure"
        response.type = LuaCallbackType.TEXT_TO_SPEECH
        val joinFilePath = TransUtil.joinFilePath(text, target, cachePath, false, voiceName)
        Logger.d("LuaBridge-", "joinFilePath：$joinFilePath")
        val file = File(joinFilePath)
        // A cache hit returns without touching the SDK, so the listener never runs and the timings
        // come only from the key-value cache.
        if (file.exists()) {
            Logger.d("LuaBridge-", "read cache ..")
            response.url = file.absolutePath
            response.fileMD5 = MD5.md5File(file)
            response.file = file
            response.cached = true

            val map = TransUtil.obtainTransCacheMap(cacheKey, mKvCacheModel)
            Logger.d("LuaBridge-", "doTextToSpeech() obtainTransCacheMap:$map")
            response.wordBoundary = map
            setCacheAbsolutePath(file.absolutePath)
            Logger.d("LuaBridge-", "doTextToSpeech() transResponse:$response")

            return response
        }

        // On failure the code is -1 and no file is written.
        if (!initAzure(mRegion, mKey, target, joinFilePath, voiceName)) {
            response.errorMessage = "init azure failed key is null || region is null"
            response.code = -1
            return response
        }

        // A named voice picks its style by voice, otherwise the style follows the target's locale;
        // a null style sends plain text with no SSML.
        val country = TransUtil.matcherCountry(target)
        val voiceStyle = if (voiceName.isNullOrEmpty()) TransUtil.obtainVoiceStyle(country)
            else TransUtil.obtainVoiceStyleByVoice(voiceName)

        Logger.d("LuaBridge-", "voiceStyle = $voiceStyle")

        // rem 过滤 html 标签
        val pattern = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE)
        // Removes every <...> run, so "a <b>x</b> c" becomes "a x c". A bracket with no closing >,
        // as in "1 < 2", stays and is escaped next. & is replaced first so the &lt; and &gt; made
        // after it are not escaped again.
        val matcher = pattern.matcher(text)
        // rem 过滤后的内容
        val msg = matcher.replaceAll("")
        // In SSML the text is XML, so a lone & < or > is escaped; offsets after one then count
        // the escape's characters.
        val ssmlText = msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        // A positive rate overrides the style's speed, and with neither the speed is 1.0. The
        // template turns speed into a percent change: 1.5 gives "50.0%" and 0.5 gives "-50.0%".
        // Pitch uses half that scale, so 1.0 gives "0.0%".
        val speed = if (rate > 0.0) rate else voiceStyle?.speakSpeed ?: 1.0
        // A non-null voiceName is used as given; only a null one falls back to the style's voice.
        val voice = if (voiceName == null) voiceStyle?.voice else voiceName

        val result: SpeechSynthesisResult? = if (voiceStyle != null) {
            val format = String.format(
                ssm,
                voiceStyle.country,
                voice,
                voiceStyle.style,
                "${(speed - 1) * 100}%",
                "${(voiceStyle.pitch - 1) * 50}%",
                ssmlText
            )

            // Must be set before SpeakSsml, because the listener reads it while synthesis runs.
            prefixLen = TransUtil.resolveSsmString(format, ssmlText)
            Logger.d("LuaBridge-", "voiceStyle format = $format")
            // SpeakSsml and SpeakText block until synthesis ends and fire word events along the
            // way, so wordMap is complete when the result is checked; a null synthesizer gives a
            // null result.
            mSynthesizer?.SpeakSsml(format)
        } else {
            prefixLen = 0
            mSynthesizer?.SpeakText(msg)
        }

        Logger.d("LuaBridge-", "result:$result")

        // Only a completed synthesis writes a file. A null result, or any reason other than
        // Canceled, falls through with default response fields and just closes.
        if (result?.reason == ResultReason.SynthesizingAudioCompleted) {
            val audioData = result.audioData
            // Empty audio counts as failure, and nothing is saved.
            if (audioData.isEmpty()) {
                Logger.d("LuaBridge-", "file not found ...")
                response.errorMessage = "error file not found"
                response.code = -1
                close()
                return response
            }
            val fromResult = AudioDataStream.fromResult(result)
            Logger.d("LuaBridge-", "save to file ... fromResult.status:${fromResult.status}")
            // The file is written before its MD5 is taken below, because the File object was made
            // before the file existed.
            fromResult.saveToWavFile(joinFilePath)
            fromResult.close()
            result.close()
            response.url = joinFilePath
            response.cached = false
            response.fileMD5 = MD5.md5File(file)
            response.file = file
            response.targetLang = target
            setCacheAbsolutePath(joinFilePath)
            Logger.d("LuaBridge-", "url:$response")

            // rem save wordBoundary ...
            if (wordMap.size > 0) {
                Logger.d("LuaBridge-", "SynthesisCompleted >>> wordMap:$wordMap")
                // A copy, because the next call clears and refills wordMap.
                response.wordBoundary = LinkedHashMap(wordMap)
                // Timings are cached only when init got a model and at least one word event came
                // in.
                if (isNeedCache) {
                    TransUtil.storageMapToCache(cacheKey, wordMap, mKvCacheModel)
                }
            }
        } else if (result?.reason == ResultReason.Canceled) {
            // The text of the cancellation details becomes the error message, with code -1; no
            // file is written.
            val cancellationDetails = SpeechSynthesisCancellationDetails.fromResult(result)
            val errorMessage= cancellationDetails.toString()
            response.errorMessage =errorMessage
            response.code = -1
            Logger.e("LuaBridge-", "azure SynthesisCanceled error... cancellationDetails = $errorMessage")
        }

        // Runs on every path once synthesis has been tried, so the next call starts with a new
        // synthesizer and listener.
        close()
        return response
    }

    /**
     * Returns whatever setCacheAbsolutePath last stored, normally the path of the last file
     * doTextToSpeech returned.
     */
    fun obtainCacheAbsolutePath() = cacheFile

    fun setCacheAbsolutePath(absolutePath: String?) {
        cacheFile = absolutePath
    }


    /**
     * Asks the SDK to stop and does not wait for the stop to finish.
     */
    fun stopSynthesizing() {
        mSynthesizer?.StopSpeakingAsync()
    }

    /**
     * Once the fields are null, repeat calls do nothing. The listener is removed before the
     * synthesizer is closed.
     */
    fun close() {
        if (mSynthesizer != null) {
            stopSynthesizing()
            if (wordEventListener != null) {
                mSynthesizer?.WordBoundary?.removeEventListener(wordEventListener)
                wordEventListener = null
            }
            mSynthesizer!!.close()
            mSynthesizer = null
        }
        if (mSpeechConfig != null) {
            mSpeechConfig!!.close()
            mSpeechConfig = null
        }
    }

    /**
     * Called by the SDK during synthesis; it writes straight into the object's wordMap and reads
     * its prefixLen.
     */
    class WordEventListener : EventHandler<SpeechSynthesisWordBoundaryEventArgs> {

        override fun onEvent(sender: Any, e: SpeechSynthesisWordBoundaryEventArgs?) {
            if (e == null) return
            // Subtracts prefixLen unless the result would be negative, in which case the raw
            // offset is kept. With prefixLen 200, offset 215 becomes 15 and offset 30 stays 30.
            val textOffset = if (e.textOffset - prefixLen < 0) e.textOffset else (e.textOffset - prefixLen)
            Logger.d(
                "LuaBridge-",
                "WordBoundary text offset:" + textOffset + " "
            )
            Logger.d("LuaBridge-", "WordBoundary wordLength:" + e.wordLength + " ")
            Logger.d(
                "LuaBridge-",
                "WordBoundary audio offset:" + (e.audioOffset + 5000) / 10000 + " "
            )
            val wordBoundary = TransWordBoundary()
            wordBoundary.textOffset = textOffset
            wordBoundary.wordLength = e.wordLength
            // Audio offsets come in 100-nanosecond ticks. Adding 5000 before dividing by 10000
            // rounds to the nearest millisecond, so 12,345,678 ticks give 1235.
            wordBoundary.audioOffset = (e.audioOffset + 5000) / 10000
            // The key truncates instead, so the same event is keyed 1234. Two words in the same
            // millisecond share a key, and the later one replaces the earlier.
            wordMap[e.audioOffset / 10000] = wordBoundary
        }
    }

}
