/*
 * Exposes translation, language detection, transliteration, text-to-speech, speech-to-text and
 * pronunciation assessment as suspend calls that return or deliver JSON strings. Most calls first
 * get a TranslateHandler through askConfig, which needs initApp to have stored the Application,
 * and then run the handler call on Dispatchers.IO. On success (code 0) a result is wrapped by
 * LuaCoreUtils.obtainResultJson; otherwise it is reduced to a bare code object. Either way it then
 * gets a "track" entry from TransUtil.createTrackFromResponse, built from the engine name, service
 * kind, scenario and outcome. Speech-to-text chooses between the handler and a MicroSoftSpeechTask
 * request by the loaded config, and both assessment paths report through callbacks rather than
 * return values.
 */
package com.draretra.lib.lua.core

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.azure.assessment.MicroPronAssessment
import com.draretra.lib.lua.azure.assessment.OnAssessmentCallback
import com.draretra.lib.lua.azure.msstt.MicroSoft4PronAssess
import com.draretra.lib.lua.azure.msstt.MicroSoftSpeechTask
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.speech.SpeechRequest
import com.draretra.lib.lua.utils.LanguagesJudge
import com.draretra.lib.lua.utils.StreamTool
import com.draretra.lib.lua.utils.TrackConstants
import com.draretra.lib.lua.utils.TransUtil
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 翻译、语音相关API
 *
 */
object TranslationApi {
    private const val TAG = "TranslationApi"

    /**
     * Texts of at least this many characters reach the TTS engine with the long-text flag set: a
     * 99-character text gives false and a 100-character text gives true.
     */
    private const val TTS_SOURCE_TEXT_MAX_LENGTH = 100
    /**
     * Only initApp sets this. While it is null, askConfig throws and doSpeakToText returns code
     * -1, so initApp must run before any engine call.
     */
    private var app: Application? = null

    /**
     * 初始化
     *
     */
    fun initApp(application: Application) {
        // A later call replaces the stored Application, and every call after it uses the new one.
        app = application
    }

    /**
     * 请求引擎配置
     *
     * @return TranslateHandler
     */
    private suspend fun askConfig(): TranslateHandler {
        // Throws instead of returning a handler, so every public call that passes through here
        // fails with a RuntimeException before initApp has run.
        val application = app ?: throw RuntimeException("please init EngineSDK first")
        return EngineConfigHelper.requestConfig(application)
    }

    /**
     * 获取Application对象
     */
    fun obtainApp(): Application? {
        return app
    }

    /**
     * 语言判别
     *
     * @param text 需要进行判别的文字
     * @return String 语言标识符
     */
    suspend fun obtainLanguage(text: String, scene: String): String {
        // The config is fetched in the caller's context, and only the detection itself moves to
        // the IO dispatcher.
        val engineWrapper = askConfig()
        return withContext(Dispatchers.IO) {
            queryLanguage(engineWrapper, text, scene)
        }
    }

    /**
     * 翻译文字
     *
     * @param text           需要翻译的文字
     * @param sourceLang     源语言
     * @param targetLanguage 目标语言
     */
    suspend fun doTranslate(
        text: String,
        sourceLang: String? = null,
        targetLanguage: String,
        serviceScenario: String = "Unknown"
    ): String {
        //源语言判断
        val sourceLanguage = if (sourceLang.isNullOrEmpty()) {
            // A null or empty sourceLang falls back to LanguagesJudge.parseLanForTxt on the text
            // itself, so the engine gets a detected source instead of an empty one.
            LanguagesJudge.parseLanForTxt(text)
        } else sourceLang

        // 获取 SDK 引擎信息
        val engineWrapper = askConfig()
        val response = withContext(Dispatchers.IO) {
            engineWrapper.doTranslate(text, sourceLanguage, targetLanguage, -1L)
        }

        //构造翻译输出结果的json字符串
        val code = response?.code
        // A null response leaves code null, which fails this test and is reported below as code
        // -1. On success, the engine's own source and target languages take the place of the
        // requested ones whenever the engine provides them.
        val respData = if (code == 0) {
            LuaCoreUtils.obtainResultJson {
                it.put("text", text)
                it.put("src_lang", response?.srcLanguage ?: sourceLanguage)
                it.put("target", response?.result)
                it.put("target_lang", response?.targetLang ?: targetLanguage)
            }
        } else {
            JSONObject().also {
                it.put("code", code ?: -1)
            }
        }
        //埋点
        val engine = response?.engine ?: ""
        // The track entry is added on both branches, so failed calls are recorded too, with
        // success false and the error code, or -1 when there was no response.
        respData.put("track", TransUtil.createTrackFromResponse(
            engine,
            TrackConstants.ServiceProviderUsageServiceName.translate,
            TrackConstants.ServiceProviderUsageServiceChargeType.characters,
            serviceScenario,
            text,
            code == 0,
            code ?: -1
        ))
        return respData.toString()
    }

    /**
     * Tries the target languages in order and returns the first successful translation whose
     * reported target differs from its source. For example, with English text and the list [en,
     * fr], en is skipped when src_lang and target_lang both come back as en, and the fr result is
     * returned. The caller's list is consumed: each language tried is removed from it. Code -1
     * means the list was empty, and code -2 means every language failed or matched the source.
     */
    suspend fun doTranslateWithLanguages(
        text: String,
        targetLanguageList: MutableList<String>,
        serviceScenario: String = "Unknown"
    ): String {
        if (targetLanguageList.isEmpty()) {
            return JSONObject().also {
                it.put("code", -1)
                it.put("message", "target language list is empty")
            }.toString()
        }
        // Each pass re-runs source detection and askConfig inside doTranslate.
        while (targetLanguageList.size > 0) {
            val targetLanguage = targetLanguageList.removeAt(0)
            val jsonStr = doTranslate(
                text = text,
                sourceLang = null,
                targetLanguage = targetLanguage,
                serviceScenario = serviceScenario
            )
            val json = JSONObject(jsonStr)
            // A result without a code field also reads as 0 here, because optInt defaults to 0.
            val code = json.optInt("code")
            if (code == 0) {
                val data = json.optJSONObject("data")
                if (data != null) {
                    val targetLang = data.optString("target_lang")
                    val srcLang = data.optString("src_lang")
                    // optString gives "" for missing fields, so a result lacking both languages
                    // counts as equal and is skipped.
                    if (!TextUtils.equals(targetLang, srcLang)) {
                        return jsonStr
                    }
                }
            }
        }
        return JSONObject().also {
            it.put("code", -2)
            it.put("message", "no result")
        }.toString()
    }

    /**
     * 音译
     *
     *  @param text 需要进行音译的文字
     */
    suspend fun doTransliteration(
        text: String,
        serviceScenario: String = "Unknown"
    ): String {
        val engineWrapper = askConfig()
        // The transliteration language always comes from LuaCoreUtils.obtainLanguageType on the
        // text; the caller cannot supply it.
        val language = LuaCoreUtils.obtainLanguageType(text, engineWrapper)
        val response = withContext(Dispatchers.IO) {
            transliterate(engineWrapper, text, language)
        }
        // This follows the same scheme as doTranslate: a full result on code 0, otherwise only the
        // code, with -1 standing in for a missing response.
        val respData = if (response?.code == 0) {
            LuaCoreUtils.obtainResultJson(transliterationJson(text, language, response))
        } else {
            JSONObject().also { it.put("code", response?.code ?: -1) }
        }
        //埋点相关
        val engine = response?.engine ?: ""
        respData.put(
            "track",
            TransUtil.createTrackFromResponse(
                engine,
                TrackConstants.ServiceProviderUsageServiceName.translate,
                TrackConstants.ServiceProviderUsageServiceChargeType.characters,
                serviceScenario,
                text,
                response?.code == 0,
                response?.code ?: -1
            )
        )
        return respData.toString()
    }

    /**
     * TTS 文字转语音
     *
     * @param text               需要进行TTS的文字
     * @param language           语言标识
     * @param voiceName          声线
     * @param rate               语速
     * @param serviceScenario    场景
     */
    suspend fun doTextToSpeech(
        text: String,
        language: String? = null,
        serviceScenario: String = "Unknown",
        voiceName: String? = null,
        rate: Double = 0.0
    ): String {
        val engineWrapper = askConfig()
        // 文字转语音
        val response = withContext(Dispatchers.IO) {
            // Here the language is detected on the IO dispatcher, whereas doTransliteration
            // detects before it switches.
            val lan = if (language.isNullOrEmpty()) {
                LuaCoreUtils.obtainLanguageType(text, engineWrapper)
            } else language
            val longText = text.length >= TTS_SOURCE_TEXT_MAX_LENGTH
            engineWrapper.doTextToSpeech(text, lan, longText, voiceName, rate)
        }

        val respData = if (response?.code == 0) {
            // The caller's language, which may be null, is passed here instead of the detected
            // lan, so the "language" field holds null when the engine returns no targetLang and
            // the caller gave none.
            LuaCoreUtils.obtainResultJson(textToSpeechJson(text, response, language))
        } else {
            JSONObject().also {
                it.put("code", response?.code ?: -1)
            }
        }
        //埋点相关
        val engine = response?.engine ?: ""
        respData.put(
            "track",
            TransUtil.createTrackFromResponse(
                engine,
                TrackConstants.ServiceProviderUsageServiceName.TTS,
                TrackConstants.ServiceProviderUsageServiceChargeType.characters,
                serviceScenario,
                text,
                response?.code == 0,
                response?.code ?: -1
            )
        )
        return respData.toString()
    }

    /**
     * STT 语音转文字
     *
     * @param voicePath          本地语音文件地址
     * @param language           本地语音语言标识
     * @param duration           录音时长
     * @param serviceScenario    场景
     */
    suspend fun doSpeakToText(
        voicePath: String,
        language: String,
        duration: Int,
        serviceScenario: String = "Unknown"
    ): String {
        // Unlike the calls that go through askConfig, a missing Application is reported here as
        // JSON code -1 instead of an exception.
        if (app == null) {
            return JSONObject().also {
                it.put("code", -1)
                it.put("message", "please init EngineSDK first")
            }.toString()
        }
        //获取SDK配置
        val config = EngineConfigHelper.obtainSDK(app!!)

        // Code -2 marks a config that EngineConfigHelper.obtainSDK could not load.
        if (config == null) {
            return JSONObject().also {
                it.put("code", -2)
                it.put("message", "config load failure.")
            }.toString()
        }

        //服务提供商
        val speechToText = config.optString("speech_to_text")
        // Only the exact value "lua" selects the handler path. Any other value, including a
        // missing key (which optString turns into ""), uses sttByMS.
        val isLua = TextUtils.equals(speechToText, "lua")
        val startTime = System.currentTimeMillis()
        // 语音转文字
        val response: TranslateResponse? = if (!isLua) {
            sttByMS(voicePath, language)
        } else {
            sttByLua(voicePath, language, duration)
        }
        val endTime = System.currentTimeMillis()
        // Whole seconds of wall time around the request, truncated, so 2999 ms gives 2. The track
        // records this elapsed time, not the duration parameter.
        val seconds = ((endTime - startTime) / 1000).toInt()

        val respData = if (response?.code == 0) {
            LuaCoreUtils.obtainResultJson(speakToTextJson(response))
        } else {
            JSONObject().also {
                it.put("code", response?.code ?: -1)
            }
        }

        val engine = response?.engine ?: ""
        // An empty string goes in place of the text here, since this service is charged by
        // duration rather than characters.
        respData.put(
            "track",
            TransUtil.createTrackFromResponse(
                engine,
                TrackConstants.ServiceProviderUsageServiceName.STT,
                TrackConstants.ServiceProviderUsageServiceChargeType.duration,
                serviceScenario,
                "",
                response?.code == 0,
                response?.code ?: -1,
                seconds
            )
        )
        return respData.toString()
    }

    /**
     * 语音评测 开始
     *
     * @param text 待评语的原文
     * @param language 对应的语言
     * @param voicePath  语音地址
     * @param serviceScenario 场景
     * @param callback 接收返回的回调
     */
    suspend fun doVoiceTestRecognizer(
        text: String,
        language: String,
        voicePath: String,
        serviceScenario: String = "Unknown",
        callback: (String) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            runVoiceTestRecognizer(
                text,
                language,
                voicePath,
                serviceScenario,
                callback
            )
        }
    }

    /**
     *
     * 开始微软sdk评测
     * @param text 评测的文本
     * @param language 评测的语言
     * @param callback 评测结果
     */
    suspend fun startMicroAssessment(
        text: String,
        language: String,
        serviceScenario: String = "Unknown",
        callback: (String) -> Unit,
        onFirstFrame: () -> Unit
    ): MicroPronAssessment? {
        LogUtils.i(TAG, "startMicroAssessment text:$text language:$language")
        //微软的sts
        val startTime = System.currentTimeMillis()
        // A cached valid key for voice_evaluation is preferred, and a new access token is
        // requested only when none is available.
        val sts = withContext(Dispatchers.IO) {
            EngineSTSHelper.obtainValidApiKey(
                productCode = "voice_evaluation"
            ) ?: EngineConfigHelper.requestSTSKey("voice_evaluation", "azure", "access_token")
        }
        return withContext(Dispatchers.Main) {
            if (sts == null) {
                LogUtils.i(TAG, "startMicroAssessment sts is null")
                callback.invoke(JSONObject().also {
                    it.put("code", -1)
                    it.put("message", "sts is null")
                }.toString())
                // With no key, the callback gets code -1 and null is returned, so callers must
                // handle a null assessment.
                return@withContext null
            }
            val assessment = MicroPronAssessment(sts.token, sts.region, language)
            LogUtils.i(TAG, "startMicroAssessment assessment:${assessment.hashCode()}")
            assessment.startRecognizer(text, false, object : OnAssessmentCallback {
                override fun onSuccess(
                    voiceData: ByteArray,
                    voicePath: String?,
                    duration: Long,
                    assessmentRes: JSONObject
                ) {
                    LogUtils.i(TAG, "onSuccess")
                    val endTime = System.currentTimeMillis()
                    // startTime was taken before the key lookup, so the tracked seconds include
                    // the time spent fetching the key.
                    val seconds = ((endTime - startTime) / 1000).toInt()
                    LuaCoreUtils.obtainResultJson(onSuccessJson(assessmentRes,voicePath, duration))
                        .also {
                            it.put(
                                "track",
                                TransUtil.createTrackFromResponse(
                                    "azure",
                                    TrackConstants.ServiceProviderUsageServiceName.STT,
                                    TrackConstants.ServiceProviderUsageServiceChargeType.duration,
                                    serviceScenario,
                                    "",
                                    true,
                                    0,
                                    seconds
                                )
                            )
                        }.let { callback.invoke(it.toString()) }
                }

                override fun onAssessmentReady() {
                    LogUtils.i(TAG, "onAssessmentReady")
                    // onFirstFrame is posted to the main dispatcher through a new MainScope,
                    // whatever thread this callback arrives on.
                    MainScope().launch(Dispatchers.Main) {
                        onFirstFrame.invoke()
                    }
                }

                override fun onError(
                    code: Int,
                    message: String?,
                    voiceData: ByteArray?,
                    voicePath: String?,
                    duration: Long
                ) {
                    LogUtils.i(TAG, "onError code:$code message:$message")
                    // Errors go to the same callback without a track entry, and voiceData,
                    // voicePath and duration are not passed on.
                    JSONObject().also {
                        it.put("code", code)
                        it.put("message", message?:"")
                    }.let { callback.invoke(it.toString()) }
                }

            })
            // The returned instance is the handle that stopMicroAssessment needs later.
            assessment
        }
    }

    /**
     * Stops the given assessment, if there is one, and resets the audio mode to MODE_NORMAL. The
     * reset also runs for a null assessment and is skipped only when no Application is stored.
     */
    fun stopMicroAssessment(assessment: MicroPronAssessment?) {
        Log.i(TAG, "stopMicroAssessment assessment:${assessment?.hashCode()?:0}")
        assessment?.stopRecognizer()
        val am = app?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        am?.mode = AudioManager.MODE_NORMAL
    }

    /**
     * Lua内部实现语音转文字
     *
     * @param voicePath  本地语音文件地址
     * @param language   本地语音语言标识
     * @param duration   录音时长
     */
    private suspend fun sttByLua(
        voicePath: String,
        language: String,
        duration: Int
    ): TranslateResponse? {
        // Besides supplying the handler, this enforces the initApp precondition.
        val handler = askConfig()
        return withContext(Dispatchers.IO) {
            val tempBytes = StreamTool.inputStream2Byte(FileInputStream(voicePath))
                ?: return@withContext null
            var strBase64 = Base64.encodeToString(tempBytes, Base64.DEFAULT)
            // Base64.DEFAULT wraps its output in lines, and the line breaks are stripped so the
            // handler receives one continuous string.
            strBase64 = strBase64.replace("\n", "")
            handler.doSpeechToText(strBase64, language, duration)
        }
    }


    private fun queryLanguage(handler: TranslateHandler, text: String, scene: String): String {
        // A null detection result becomes an empty string.
        return handler.doDetectLanguage(text, scene) ?: ""
    }

    private fun transliterate(handler: TranslateHandler, text: String, language: String): TranslateResponse? {
        return handler.doTransliterate(text, language)
    }

    private fun transliterationJson(text: String, language: String, response: TranslateResponse): (JSONObject) -> Unit = {
        it.put("text", text)
        it.put("src_lang", response.srcLanguage ?: language)
        it.put("target", response.result)
    }

    /**
     * The audio file, and the word boundaries when the engine gives them.
     */
    private fun textToSpeechJson(text: String, response: TranslateResponse, language: String?): (JSONObject) -> Unit = {
        it.put("text", text)
        it.put("language", response.targetLang ?: language)
        it.put("path", response.url)
        it.put("md5", response.fileMD5)
        it.put("cached", response.cached)
        response.wordBoundary?.let { boundaries ->
            it.put("word_boundary", JSONArray(boundaries.values.map { word ->
                JSONObject().put("text_offset", word.textOffset).put("word_length", word.wordLength)
                    .put("audio_offset", word.audioOffset)
            }))
        }
    }

    /**
     * Only the recognised text and its source language are exposed; the other response fields are
     * dropped.
     */
    private fun speakToTextJson(response: TranslateResponse): (JSONObject) -> Unit = {
        it.put("text", response.result)
        it.put("language", response.srcLanguage)
    }

    private fun onSuccessJson(assessmentRes: JSONObject, voicePath: String?, duration: Long): (JSONObject) -> Unit = {
        it.put("assessment", assessmentRes)
        it.put("voice_path", voicePath)
        it.put("duration", duration)
    }

    /**
     * Assesses the recorded file against the text; the callback gets the result JSON.
     */
    private fun runVoiceTestRecognizer(
        text: String,
        language: String,
        voicePath: String,
        serviceScenario: String,
        callback: (String) -> Unit
    ) {
        // Runs synchronously on the calling thread. startPron registers the callback, assess feeds
        // the file, and stop ends the session, so this order must be kept. The result reaches the
        // caller only through VoiceTestSttCallBack.
        val voice = FileInputStream(voicePath)
        val assessment = MicroSoft4PronAssess()
        // The start time is taken when the callback is created, so the tracked seconds run from
        // here until onComplete.
        assessment.startPron(text, language, VoiceTestSttCallBack(System.currentTimeMillis(), serviceScenario, callback))
        assessment.assess(voice)
        assessment.stop()
    }

    /**
     * 微软的STT实现
     */
    private suspend fun sttByMS(voicePath: String, language: String): TranslateResponse {
        Log.i(TAG, "sttByMS 使用微软服务进行语音转文字")
        // Called only to enforce initApp; its handler is unused. It sits outside the try below, so
        // its exception reaches doSpeakToText.
        askConfig()
        return withContext(Dispatchers.IO) {
            var response = TranslateResponse()
            try {
                val fileInput = FileInputStream(voicePath)
                // Normalises the caller's code before BCP conversion: "JP" becomes "ja", "zh"
                // becomes "zh-CN", and a code with an underscore after its first character is cut
                // at the underscore, so "en_US" becomes "en". A code such as "_x" stays whole,
                // because indexOf returns 0.
                val beforeLanguage: String = when (language) {
                    "JP" -> "ja"
                    "zh" -> "zh-CN"
                    else -> if (language.indexOf("_") > 0) {
                        language.substring(0, language.indexOf("_"))
                    } else {
                        language
                    }
                }
                Log.i(TAG, "sttByMS before language:$beforeLanguage")
                val acceptLanguage = TransUtil.convertBCPLanguage(beforeLanguage)
                Log.i(TAG, "sttByMS use language:$acceptLanguage")
                response = SpeechRequest().setLanguage(acceptLanguage).setVoiceStream(fileInput)
                    .request(MicroSoftSpeechTask::class.java) {
                        val sts = EngineSTSHelper.obtainValidApiKey(
                            productCode = "voice_evaluation"
                        ) ?: EngineConfigHelper.requestSTSKey("voice_evaluation", "azure", "access_token")
                        Log.i(TAG, "doVoiceTestRecognizer onRenewToken:$sts")
                        return@request JSONObject().also {
                            try {
                                it.put("token", sts?.token ?: "")
                                it.put("region", sts?.region ?: "")
                            } catch (e: Exception) {
                                Log.e(TAG, "", e)
                            }
                        }
                    }

            } catch (e: Exception) {
                //转文字异常
                Log.e(TAG, "", e)
                // Any exception, including a missing file, turns into code -1 carrying the
                // exception message, in place of the response.
                response.code = -1
                response.errorMessage = e.message
            }
            response
        }
    }
}
