/*
 * Runs a pronunciation assessment against the Azure speech service on audio the caller pushes in.
 * startPron fetches credentials, builds a fresh config, push stream and recognizer, attaches
 * listeners that report each outcome to the callback as an ASSESSMENT TranslateResponse, and
 * starts one recognition without waiting. assess must then feed raw PCM into the same push stream,
 * and stop() closes it to end input. The four fields hold the latest session; these methods and
 * the SDK's event handlers read them, and stop, stopRecognizer and release clear them piecewise.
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
import com.microsoft.cognitiveservices.speech.OutputFormat;
import com.microsoft.cognitiveservices.speech.ProfanityOption;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentResult;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MicroSoft4PronAssess {

    private static final String TAG = "MSPRonAssessTester";

    private SpeechConfig speechConfig;
    private AudioConfig audioInput;
    private SpeechRecognizer recognizer;
    /**
     * Set by each startPron that passes the config check and nulled only by stop(); while it is
     * null assess returns at once, dropping the audio.
     */
    private PushAudioInputStream pushStream;

    public void startPron(String text, String lan, STTCallBack callBack) {
        // onRenewToken is asked only when the shared endpoint has no config; either source still
        // needs a non-empty key and region.
        TransAzureConfig config = TranslateControl.INSTANCE.obtainAzureEndPoint();
        if (config == null) {
            config = callBack.onRenewToken();
        }
        // This early return comes before stop(), so a failed start leaves an earlier session's
        // push stream open.
        if (config == null || TextUtils.isEmpty(config.getKey()) || TextUtils.isEmpty(config.getRegion())) {
            Logger.INSTANCE.e(TAG, "assess init error: azure config is null !!!");
            TranslateResponse response = new TranslateResponse();
            response.setCode(-1);
            response.setType(LuaCallbackType.ASSESSMENT);
            response.setTargetLang(lan);
            response.setErrorMessage("init azure failed key is null || region is null");
            callBack.onComplete(response);
            return;
        }
        // Closes the previous push stream before the field is replaced. The previous recognizer
        // and configs are released only by that session's own sessionStopped handler, and only
        // if it comes before this call replaces them.
        stop();
        speechConfig = SpeechConfig.fromAuthorizationToken(config.getKey(), config.getRegion());
        // Both silence timeouts are 15000 ms: the service waits up to 15 s for speech to begin and
        // ends the utterance after 15 s of trailing silence.
        speechConfig.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "15000");
        speechConfig.setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, "15000");
        speechConfig.setSpeechRecognitionLanguage(lan);
        speechConfig.requestWordLevelTimestamps();
        speechConfig.setOutputFormat(OutputFormat.Detailed);
        speechConfig.setProfanity(ProfanityOption.Raw);

        // Fixed at 16000 Hz, 16-bit, mono, so bytes passed to assess are read as samples in that
        // layout; one second of audio is 16000 × 2 = 32000 bytes.
        pushStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000, (short) 16, (short) 1));
        audioInput = AudioConfig.fromStreamInput(pushStream);
        recognizer = new SpeechRecognizer(speechConfig, audioInput);
        // Per-session start time; in this class only the canceled handler turns it into elapsed
        // seconds.
        final long beginTime = System.currentTimeMillis();
        // Each recognized event calls onComplete once: RecognizedSpeech carries the assessment,
        // NoMatch carries the SDK's numeric no-match reason as code, and any other reason gives
        // code -1 with the reason name.
        recognizer.recognized.addEventListener((o, speechRecognitionEventArgs) -> {
            Logger.INSTANCE.i(TAG, "assess: " + speechRecognitionEventArgs.getResult().getReason().toString());
            String resultJson = speechRecognitionEventArgs.getResult().getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);
            if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.RecognizedSpeech) {
                Logger.INSTANCE.d(TAG, "RECOGNIZED: Text=" + speechRecognitionEventArgs.getResult().getText());
                PronunciationAssessmentResult pronunciationResult = PronunciationAssessmentResult.fromResult(speechRecognitionEventArgs.getResult());
                Logger.INSTANCE.d(TAG, String.format("    Accuracy score: %f, Pronunciation score: %f, Completeness score : %f, FluencyScore: %f",
                        pronunciationResult.getAccuracyScore(), pronunciationResult.getPronunciationScore(),
                        pronunciationResult.getCompletenessScore(), pronunciationResult.getFluencyScore()));
                Logger.INSTANCE.d(TAG, "resultJson: " + resultJson);
                Gson gson = new GsonBuilder().create();
                // The service JSON is returned twice, parsed into AssessmentResult and as the raw
                // string.
                AssessmentResult result = gson.fromJson(resultJson, AssessmentResult.class);
                TranslateResponse response = new TranslateResponse();
                response.setType(LuaCallbackType.ASSESSMENT);
                response.setTargetLang(lan);
                response.setAssessment(result);
                response.setAssessmentStr(resultJson);
                callBack.onComplete(response);
            } else if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.NoMatch) {
                NoMatchDetails details = NoMatchDetails.fromResult(speechRecognitionEventArgs.getResult());
                Logger.INSTANCE.d(TAG, "assess: " + details);
                TranslateResponse response = new TranslateResponse();
                response.setCode(details.getReason().getValue());
                response.setType(LuaCallbackType.ASSESSMENT);
                response.setTargetLang(lan);
                response.setErrorMessage("NoMatch." + details.getReason());
                callBack.onComplete(response);
            } else {
                TranslateResponse response = new TranslateResponse();
                response.setCode(-1);
                response.setType(LuaCallbackType.ASSESSMENT);
                response.setTargetLang(lan);
                response.setErrorMessage(speechRecognitionEventArgs.getResult().getReason().toString());
                callBack.onComplete(response);
            }
        });
        // A cancellation's code is the SDK's numeric cancellation reason, and it is the only
        // outcome here that reports timing.
        recognizer.canceled.addEventListener((o, speechRecognitionCanceledEventArgs) -> {
            Logger.INSTANCE.w(TAG, "CANCELED: Reason=" + speechRecognitionCanceledEventArgs.getReason() + "," + speechRecognitionCanceledEventArgs.getErrorDetails());
            CancellationDetails cancellationDetails = CancellationDetails.fromResult(speechRecognitionCanceledEventArgs.getResult());
            TranslateResponse response = new TranslateResponse();
            response.setCode(cancellationDetails.getReason().getValue());
            response.setType(LuaCallbackType.ASSESSMENT);
            response.setTargetLang(lan);
            response.setErrorMessage("cancel" + cancellationDetails.getErrorDetails());
            // Elapsed seconds as a double, e.g. a cancel 2500 ms after beginTime gives 2500 /
            // 1000.0 = 2.5.
            response.setAssessmentTime((System.currentTimeMillis() - beginTime) / 1000.0);
            callBack.onComplete(response);
        });
        recognizer.sessionStarted.addEventListener((s, sessionEventArgs) -> Logger.INSTANCE.d(TAG, "\n    Session started event."));
        // Clears recognizer, speechConfig and audioInput while they are still this session's; a
        // later startPron's are left alone. pushStream stays set until stop() or the next startPron.
        final SpeechRecognizer sessionRecognizer = recognizer;
        recognizer.sessionStopped.addEventListener((s, sessionEventArgs) -> {
            Logger.INSTANCE.d(TAG, "\n    Session stopped event.");
            if (recognizer == sessionRecognizer) {
                stopRecognizer();
                release();
            }
        });

        // pronunciation assessment settings, including the reference text
        JSONObject json = new JSONObject();
        // A JSONException is only printed, so the config is then built from whatever keys were put
        // before it.
        try {
            json.put("ReferenceText", text);
            json.put("GradingSystem", "HundredMark");
            json.put("Dimension", "Comprehensive");
            json.put("EnableMiscue", true);
            // equalsIgnoreCase lets any casing match; en-US adds IPA phonemes, ja-JP adds a
            // ScenarioId, and other languages send only the four common settings.
            if (lan.equalsIgnoreCase("en-US")) {
                json.put("PhonemeAlphabet", "IPA");
            } else if (lan.equalsIgnoreCase("ja-JP")) {
                json.put("ScenarioId", "YOUR_SCENARIO_ID");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PronunciationAssessmentConfig pronunciationConfig = PronunciationAssessmentConfig
                .fromJson(json.toString());
        pronunciationConfig.enableProsodyAssessment();
        // Applied before recognizeOnceAsync below, so the one recognition it starts is scored with
        // these settings.
        pronunciationConfig.applyTo(recognizer);
        Logger.INSTANCE.d(TAG, "pronunciationConfig: " + pronunciationConfig.toJson());

        try {
            // Returns without awaiting the Future; results arrive only through the listeners, once
            // assess has pushed audio.
            recognizer.recognizeOnceAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the caller's stream into the current push stream in reads of up to 4096 bytes and
     * closes the caller's stream; the push stream stays open, so repeated calls append audio until
     * stop().
     */
    public void assess(InputStream objFile) {
        if (pushStream == null) {
            return;
        }
        try {
            int readLen;
            byte[] buffer = new byte[4096];
            while ((readLen = objFile.read(buffer)) != -1) {
                // Short reads are trimmed so no stale buffer bytes are sent, e.g. 10000 bytes go
                // out as 4096, 4096 and 1808.
                if (readLen == 4096) {
                    pushStream.write(buffer);
                } else {
                    pushStream.write(Arrays.copyOfRange(buffer, 0, readLen));
                }
            }
            objFile.close();
        } catch (Exception e) {
            // A read or write error is only logged, and the caller's stream is then left open.
            Logger.INSTANCE.e(TAG, "assess error: " + e.getMessage());
        }
    }

    /**
     * Closing the push stream ends audio input for the recognizer; recognizer and configs are
     * untouched.
     */
    public void stop() {
        if (pushStream != null) {
            pushStream.close();
            pushStream = null;
        }
    }

    /**
     * The field is nulled even when the stop call throws, so a second call does nothing.
     */
    public void stopRecognizer() {
        if (recognizer != null) {
            try {
                recognizer.stopContinuousRecognitionAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recognizer = null;
        }
    }

    /**
     * Each field is null-checked and nulled after close, so repeated calls do nothing.
     */
    public void release() {
        if (speechConfig != null) {
            speechConfig.close();
            speechConfig = null;
        }
        if (audioInput != null) {
            audioInput.close();
            audioInput = null;
        }
    }
}
