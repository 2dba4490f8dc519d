/*
 * Runs a whole pronunciation assessment against the Azure speech service in one call. assess
 * fetches credentials, builds a subscription-keyed config, a push stream and a recognizer,
 * attaches listeners that send each outcome to the callback as an ASSESSMENT TranslateResponse,
 * starts recognition, and only then copies the caller's audio into the push stream and closes it.
 * Recognition runs asynchronously, so onComplete may be called after assess has returned. The
 * callback's long mode chooses continuous or single recognition, and the three fields hold the
 * latest session of a lazily created shared instance.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.entity.AssessmentResult;
import com.draretra.lib.lua.entity.LuaCallbackType;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationDetails;
import com.microsoft.cognitiveservices.speech.NoMatchDetails;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentResult;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class MicroSoft4PronAssessBK {

    private static final String TAG = "MSPRonAssessTester";

    private static MicroSoft4PronAssessBK INSTANCE;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static MicroSoft4PronAssessBK getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MicroSoft4PronAssessBK();
        }
        return INSTANCE;
    }

    /**
     * Overwritten by each assess that passes the config check; release is the only place they are
     * closed.
     */
    private SpeechConfig speechConfig;
    private AudioConfig audioInput;
    private SpeechRecognizer recognizer;

    /**
     * Each recognized or canceled event passes onComplete a response of its own.
     */
    public void assess(String text, String lan, InputStream objFile, STTCallBack callBack) {
        try {
            // Used only by the config-failure path below, which sends it with a message and no
            // code.
            TranslateResponse response = new TranslateResponse();
            response.setType(LuaCallbackType.ASSESSMENT);
            response.setTargetLang(lan);
            // A config still null after onRenewToken counts as one with no key.
            TransAzureConfig config = TranslateControl.INSTANCE.obtainAzureEndPoint();
            if (config == null) {
                config = callBack.onRenewToken();
            }
            if (config == null || TextUtils.isEmpty(config.getKey()) || TextUtils.isEmpty(config.getRegion())) {
                Logger.INSTANCE.e(TAG, "assess init error: azure config is null !!!");
                response.setErrorMessage("init azure failed key is null || region is null");
                callBack.onComplete(response);
                return;
            }
            // A 3000 ms end-silence timeout ends an utterance after 3 s of trailing silence.
            speechConfig = SpeechConfig.fromSubscription(config.getKey(), config.getRegion());
            speechConfig.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "3000");
            speechConfig.setSpeechRecognitionLanguage(lan);
            // No format is given, so the pushed bytes must be in the SDK's default push-stream
            // format.
            PushAudioInputStream pushStream = AudioInputStream.createPushStream();
            audioInput = AudioConfig.fromStreamInput(pushStream);
            recognizer = new SpeechRecognizer(speechConfig, audioInput);
            final long beginTime = System.currentTimeMillis();
            // Every recognized event, whatever its reason, sends a new response with the elapsed
            // seconds; only RecognizedSpeech adds the parsed and the raw assessment JSON.
            recognizer.recognized.addEventListener((o, speechRecognitionEventArgs) -> {
                Logger.INSTANCE.i(TAG, "assess: " + speechRecognitionEventArgs.getResult().getReason().toString());
                TranslateResponse answer = new TranslateResponse();
                answer.setType(LuaCallbackType.ASSESSMENT);
                answer.setTargetLang(lan);
                String resultJson = speechRecognitionEventArgs.getResult().getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);
                if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.RecognizedSpeech) {
                    Logger.INSTANCE.d(TAG, "RECOGNIZED: Text=" + speechRecognitionEventArgs.getResult().getText());
                    PronunciationAssessmentResult pronunciationResult = PronunciationAssessmentResult.fromResult(speechRecognitionEventArgs.getResult());
                    Logger.INSTANCE.d(TAG, String.format("    Accuracy score: %f, Pronunciation score: %f, Completeness score : %f, FluencyScore: %f",
                            pronunciationResult.getAccuracyScore(), pronunciationResult.getPronunciationScore(),
                            pronunciationResult.getCompletenessScore(), pronunciationResult.getFluencyScore()));
                    Logger.INSTANCE.d(TAG, "resultJson: " + resultJson);
                    Gson gson = new GsonBuilder().create();
                    AssessmentResult result = gson.fromJson(resultJson, AssessmentResult.class);
                    answer.setAssessment(result);
                    answer.setAssessmentStr(resultJson);
                } else if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.NoMatch) {
                    NoMatchDetails details = NoMatchDetails.fromResult(speechRecognitionEventArgs.getResult());
                    Logger.INSTANCE.d(TAG, "assess: " + details);
                    // No code is set for NoMatch or other reasons, so callers see these failures
                    // only in the error message.
                    answer.setErrorMessage("NoMatch." + details.getReason());
                } else {
                    answer.setErrorMessage(speechRecognitionEventArgs.getResult().getReason().toString());
                }
                // e.g. an event 1234 ms after beginTime gives 1234 / 1000.0 = 1.234 seconds.
                answer.setAssessmentTime((System.currentTimeMillis() - beginTime) / 1000.0);
                callBack.onComplete(answer);
            });
            recognizer.canceled.addEventListener((o, speechRecognitionCanceledEventArgs) -> {
                Logger.INSTANCE.w(TAG, "CANCELED: Reason=" + speechRecognitionCanceledEventArgs.getReason());
                CancellationDetails cancellationDetails = CancellationDetails.fromResult(speechRecognitionCanceledEventArgs.getResult());
                TranslateResponse answer = new TranslateResponse();
                answer.setType(LuaCallbackType.ASSESSMENT);
                answer.setTargetLang(lan);
                // The message is "cancel" followed directly by the SDK's error details, with no
                // separator.
                answer.setErrorMessage("cancel" + cancellationDetails.getErrorDetails());
                answer.setAssessmentTime((System.currentTimeMillis() - beginTime) / 1000.0);
                callBack.onComplete(answer);
            });
            recognizer.sessionStarted.addEventListener((s, sessionEventArgs) -> Logger.INSTANCE.d(TAG, "\n    Session started event."));
            // Closes configs and recognizer while they are still this session's; a later assess's
            // are left alone. The fields keep their references.
            final SpeechRecognizer sessionRecognizer = recognizer;
            recognizer.sessionStopped.addEventListener((s, sessionEventArgs) -> {
                Logger.INSTANCE.d(TAG, "\n    Session stopped event.");
                if (recognizer == sessionRecognizer) {
                    release();
                }
            });

            // pronunciation assessment settings, including the reference text
            JSONObject json = new JSONObject();
            json.put("ReferenceText", text);
            json.put("GradingSystem", "HundredMark");
            json.put("Dimension", "Comprehensive");
            // ScenarioId is sent for every language, while IPA phonemes are added only for en-US
            // in any casing.
            json.put("ScenarioId", "YOUR_SCENARIO_ID");
            if (lan.equalsIgnoreCase("en-US")) {
                json.put("PhonemeAlphabet", "IPA");
            }
            PronunciationAssessmentConfig pronunciationConfig = PronunciationAssessmentConfig
                    .fromJson(json.toString());
            pronunciationConfig.applyTo(recognizer);
            Logger.INSTANCE.d(TAG, "pronunciationConfig: " + pronunciationConfig.toJson());

            // Long mode keeps recognizing and can send several recognized events until the audio
            // ends; otherwise one utterance is recognized. Neither Future is awaited, so the audio
            // copy below starts at once.
            if (callBack.getLongMode()) {
                recognizer.startContinuousRecognitionAsync();
            } else {
                recognizer.recognizeOnceAsync();
            }

            try {
                int readLen;
                byte[] buffer = new byte[4096];
                while ((readLen = objFile.read(buffer)) != -1) {
                    // Short reads are trimmed before writing, e.g. 5000 bytes go out as 4096 then
                    // 904.
                    if (readLen == 4096) {
                        pushStream.write(buffer);
                    } else {
                        pushStream.write(Arrays.copyOfRange(buffer, 0, readLen));
                    }
                }
                objFile.close();
            } catch (IOException e) {
                // A read failure is only logged; the push stream is still closed below, so
                // recognition ends on whatever audio was written.
                Logger.INSTANCE.e(TAG, e.getMessage());
            }
            // Closing the push stream marks the end of input, which lets the recognition and the
            // session finish.
            pushStream.close();
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "assess error: " + e.getMessage());
        }
    }

    /**
     * Closes recognizer and both configs without nulling the fields; reached only from a current
     * session's sessionStopped handler.
     */
    private void release() {
        if (speechConfig != null) {
            speechConfig.close();
        }
        if (audioInput != null) {
            audioInput.close();
        }
        if (recognizer != null) {
            recognizer.close();
        }
    }

    private void findKey(Function1<TransAzureConfig, Unit> function) {
    }
}
