/*
 * Runs one pronunciation assessment on the Azure Speech service using live microphone audio. The
 * constructor builds the speech config and a recognizer that reads from a MicrophoneStream, and
 * that stream starts recording right away. startRecognizer then attaches the assessment settings
 * to the connection, registers event listeners and starts a single recognition. Recognized speech,
 * no-match, other result reasons and cancellation are each reported through OnAssessmentCallback
 * with the captured PCM bytes, a WAV copy saved to the cache directory and the recorded duration.
 * A session stop closes the microphone, which freezes the duration reported after it.
 */
package com.draretra.lib.lua.azure.assessment

import android.annotation.SuppressLint
import android.text.TextUtils
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.WavMergeUtil
import com.microsoft.cognitiveservices.speech.Connection
import com.microsoft.cognitiveservices.speech.NoMatchDetails
import com.microsoft.cognitiveservices.speech.NoMatchReason
import com.microsoft.cognitiveservices.speech.OutputFormat
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * token and region are used only by SpeechConfig.fromAuthorizationToken; language is kept as a
 * property and is also set as the recognition language.
 */
class MicroPronAssessment(
    token: String,
    region: String,
    val language: String = "en-US"
) {
    companion object {
        private const val TAG = "MicroPronAssessment"
    }

    private var speechConfig: SpeechConfig
    /**
     * Nullable because doSuccessAction clears it, so every later use goes through a safe call.
     */
    private var microphoneStream: MicrophoneStream? = null
    private var recognizer: SpeechRecognizer

    init {
        speechConfig = SpeechConfig.fromAuthorizationToken(token, region)
        speechConfig.setSpeechRecognitionLanguage(language)
        speechConfig.outputFormat = OutputFormat.Detailed;
        // Both silence timeouts are 30000 ms, so the service waits up to 30 s of silence before
        // speech begins and after it ends.
        speechConfig.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "30000");
        speechConfig.setProperty(
            PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs,
            "30000"
        );
        // The SDK log file is configured only when EngineSDK returns a non-empty path.
        val logPath = EngineSDK.obtainMsSpeechLogPath()
        if (logPath.isNullOrEmpty().not()) {
            speechConfig.setProperty(PropertyId.Speech_LogFilename, logPath)
        }

        // Building MicrophoneStream starts AudioRecord at once, so recording and the duration
        // clock begin at construction, not when startRecognizer is called.
        microphoneStream = MicrophoneStream()
        // The recognizer pulls its audio through the stream's read override.
        val audioInput = AudioConfig.fromStreamInput(microphoneStream)

        recognizer = SpeechRecognizer(speechConfig, audioInput)
    }

    /**
     * Sets the ready callback, builds the assessment payload and registers the listeners, then
     * starts one recognizeOnceAsync; all results come back only through the callback, from the
     * SDK's event threads.
     */
    @SuppressLint("Recycle")
    fun startRecognizer(
        content: String? = null,
        needContentAssessment: Boolean = true,
        callback: OnAssessmentCallback
    ) {
        LogUtils.i(TAG, "startRecognizer content:$content needContentAssessment:$needContentAssessment")
        // onAssessmentReady fires on the SDK's first read from the stream, that is when audio
        // first starts flowing to the service.
        microphoneStream?.apply {
            firstFrameCallback = {
                callback.onAssessmentReady()
            }
        }

        // Template for the phraseDetection context: hundred-mark grading at phoneme granularity,
        // miscue and prosody on, IPA phonemes, and a fixed content-assessment topic.
        var contentJson = """{"enrichment":{"pronunciationAssessment":{"referenceText":"","gradingSystem":"HundredMark","granularity":"Phoneme","dimension":"Comprehensive","enableMiscue":"True", "enableProsodyAssessment":"true", "phonemeAlphabet":"IPA"},"contentAssessment":{"topic":"the season"}}}"""
        // Only referenceText changes: content "good morning" yields referenceText "good morning"
        // and leaves the rest of the template as is, while null or empty content leaves the
        // template untouched.
        if(!TextUtils.isEmpty(content)){
            var contentObject = JSONObject(contentJson)
            val enrichment = contentObject.optJSONObject("enrichment")
            val pronunciationAssessment = enrichment?.optJSONObject("pronunciationAssessment")
            if(pronunciationAssessment != null){
                pronunciationAssessment.put("referenceText", content)
                enrichment.put("pronunciationAssessment", pronunciationAssessment)

            }
            contentJson = contentObject.toString()
        }

        // With needContentAssessment the options array is [WordTimings, PronunciationAssessment,
        // ContentAssessment, SNR]; without it, ContentAssessment is left out.
        var phraseOutput =
            JSONObject().put("format", "Detailed").put(
                "detailed",
                JSONObject().put(
                    "options",
                    JSONArray().put("WordTimings").put("PronunciationAssessment")
                        .apply {
                            if (needContentAssessment) put("ContentAssessment")
                        }.put("SNR")
                )
            )

            // Both speech.context properties are set before recognizeOnceAsync so that they apply
            // to this recognition.
            Connection.fromRecognizer(recognizer).apply {
                setMessageProperty("speech.context", "phraseDetection", contentJson)
                setMessageProperty("speech.context", "phraseOutput", phraseOutput.toString())
            }

        // Speech goes to handleRecognizedSpeech and NoMatch goes to handleNoMatch; any other
        // reason is handled inline.
        recognizer.recognized?.addEventListener { _, speechRecognitionEventArgs ->
            LogUtils.i(TAG, "startRecognizer in recognized event:${speechRecognitionEventArgs.result.reason}")
            when (speechRecognitionEventArgs.result.reason) {
                ResultReason.RecognizedSpeech -> {
                    LogUtils.i(TAG, "RECOGNIZED: Text=${speechRecognitionEventArgs.result.text}")
                    // 获取发音评估结果
                    handleRecognizedSpeech(speechRecognitionEventArgs, callback)
                }

                ResultReason.NoMatch -> {
                    handleNoMatch(speechRecognitionEventArgs, callback)
                }

                else -> {
                    // Any reason other than speech or no-match is reported as NO_MATCH with the
                    // capture.
                    val voiceData = microphoneStream?.toAudioData()
                    val voicePath = voiceData?.let {
                        saveAudio(WavMergeUtil.pcmToWav(it, 1, MicrophoneStream.SAMPLE_RATE))
                    }
                    callback.onError(
                        AssessmentErrorCode.NO_MATCH.code,
                        "noMatch",
                        voiceData,
                        voicePath,
                        microphoneStream?.obtainRecordTime() ?: 0
                    )
                }
            }
        }

        recognizer.sessionStarted?.addEventListener { s, e ->
            LogUtils.i(TAG, "startRecognizer in start event:${e.sessionId}")

        }
        recognizer.sessionStopped?.addEventListener { s, e ->
            LogUtils.i(TAG, "startRecognizer in stop event:${e.sessionId}")
            // Closing the stream also fixes recordingTime; until then obtainRecordTime counts on.
            stopRecognizer()
        }
        // Cancellation is reported with the CANCEL code and the text of the cancellation reason as
        // the message, along with whatever audio was captured.
        recognizer.canceled?.addEventListener { _, speechRecognitionCanceledEventArgs ->
            LogUtils.i(TAG, "startRecognizer in cancel event:${speechRecognitionCanceledEventArgs.errorCode} errorDetails:${speechRecognitionCanceledEventArgs.errorDetails} reason:${speechRecognitionCanceledEventArgs.reason}")
            doErrorAction(AssessmentErrorCode.CANCEL.code, speechRecognitionCanceledEventArgs.reason.toString(), callback)
        }


        LogUtils.i(TAG, "startRecognizer start")
        // Recognizes a single utterance; the returned future is not awaited, so outcomes arrive
        // only through the listeners above.
        recognizer.recognizeOnceAsync()

    }

    /**
     * The four listed reasons keep NO_MATCH, so InitialSilenceTimeout gives "noMatch -
     * InitialSilenceTimeout"; any other reason switches the code to NO_VOICE with a plain
     * "noMatch".
     */
    private fun handleNoMatch(speechRecognitionEventArgs: SpeechRecognitionEventArgs, callback: OnAssessmentCallback) {
        val nomatch = NoMatchDetails.fromResult(speechRecognitionEventArgs.result)
        LogUtils.i(TAG, "assess: $nomatch")
        var code = AssessmentErrorCode.NO_MATCH.code
        val error = when (nomatch.reason) {
            NoMatchReason.NotRecognized -> "noMatch - NotRecognized"
            NoMatchReason.InitialSilenceTimeout -> "noMatch - InitialSilenceTimeout"
            NoMatchReason.InitialBabbleTimeout -> "noMatch - InitialBabbleTimeout"
            NoMatchReason.KeywordNotRecognized -> "noMatch - KeywordNotRecognized"
            else -> {
                code = AssessmentErrorCode.NO_VOICE.code
                "noMatch"
            }
        }
        // Like the success path, error paths save the capture wrapped as WAV.
        val voiceData = microphoneStream?.toAudioData()
        val voicePath = voiceData?.let {
            saveAudio(WavMergeUtil.pcmToWav(it, 1, MicrophoneStream.SAMPLE_RATE))
        }
        callback.onError(code, error, voiceData, voicePath, microphoneStream?.obtainRecordTime() ?: 0)
    }

    /**
     * Reads the raw service JSON response; when it is absent, the result is reported as FAILED
     * with "noData" plus the captured audio.
     */
    private fun handleRecognizedSpeech(speechRecognitionEventArgs: SpeechRecognitionEventArgs, callback: OnAssessmentCallback) {
        val pronunciationResult = speechRecognitionEventArgs.result.properties.getProperty(
            PropertyId.SpeechServiceResponse_JsonResult
        )
        LogUtils.i(TAG, "resultJson: $pronunciationResult")
        if (pronunciationResult != null) {
            doSuccessAction(pronunciationResult, callback)
        } else {
            val voiceData = microphoneStream?.toAudioData()
            val voicePath = voiceData?.let {
                saveAudio(WavMergeUtil.pcmToWav(it, 1, MicrophoneStream.SAMPLE_RATE))
            }
            callback.onError(
                AssessmentErrorCode.FAILED.code,
                "noData",
                voiceData,
                voicePath,
                microphoneStream?.obtainRecordTime() ?: 0
            )

        }
    }


    /**
     * Used by the cancel path; it packages audio like the other error paths but takes the code and
     * message from the caller.
     */
    private fun doErrorAction(code: Int, errorMessage: String, callback: OnAssessmentCallback) {
        val voiceData = microphoneStream?.toAudioData()
        val voicePath = voiceData?.let {
            saveAudio(WavMergeUtil.pcmToWav(it, 1, MicrophoneStream.SAMPLE_RATE))
        }
        callback.onError(
            code,
            errorMessage,
            voiceData,
            voicePath,
            microphoneStream?.obtainRecordTime() ?: 0
        )
    }

    /**
     * onSuccess is called only when both the stream and its buffered audio exist, and otherwise
     * nothing is reported; because the field is cleared afterwards, later stopRecognizer or error
     * calls find no stream.
     */
    private fun doSuccessAction(jsonStr: String, callback: OnAssessmentCallback) {
        microphoneStream?.let { microphoneStream ->
            val voiceData = microphoneStream.toAudioData()
            voiceData?.apply {
                val wavData = WavMergeUtil.pcmToWav(this, 1, MicrophoneStream.SAMPLE_RATE)
                val voicePath = saveAudio(wavData)
                // JSONObject throws JSONException on malformed text before onSuccess runs; the
                // callback receives the raw PCM bytes, while the saved file holds the WAV copy.
                val assessmentRes = JSONObject(jsonStr)
                callback.onSuccess(this, voicePath, microphoneStream.obtainRecordTime(), assessmentRes)
            }
        }
        microphoneStream = null
    }


    /**
     * Returns null when EngineSDK gives no cache directory; otherwise it writes a new file named
     * with the current millisecond time and returns its absolute path.
     */
    private fun saveAudio(data: ByteArray): String? {
        val cacheDir = EngineSDK.obtainCacheDir() ?: return null
        val file = java.io.File(cacheDir, "audio_assessment_${System.currentTimeMillis()}.wav")
        file.writeBytes(data)
        return file.absolutePath
    }

    /**
     * Closes only the microphone stream, which makes read return 0 and fixes the duration; the
     * recognizer itself is not touched here.
     */
    fun stopRecognizer() {
        LogUtils.i(TAG, "stopRecognizer")
        microphoneStream?.close()
    }
}
