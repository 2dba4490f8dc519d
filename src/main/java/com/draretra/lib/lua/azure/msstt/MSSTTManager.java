/*
 * Runs continuous speech recognition on audio from a new MicrophoneStream and turns each event
 * into a TranslateResponse for the caller's STTCallBack. A session lives in three static fields:
 * the recognizer, the microphone and the current resultId. translate always calls stop first, so
 * at most one session exists at a time. After that it asks the callback for a token and builds the
 * speech config from it, and the event listeners then report results until stop runs. Both public
 * methods are synchronized on the class, but the listeners read resultId from the SDK's event
 * threads.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.draretra.lib.lua.azure.assessment.MicrophoneStream;
import com.draretra.lib.lua.entity.LuaCallbackType;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.util.UUID;

/**
 * Live speech-to-text from the microphone: recognizes what MicrophoneStream records, with the
 * token that the callback's onRenewToken gives (in its key), until the recording ends or the next
 * translate starts over.
 */
public final class MSSTTManager {

    private static final String TAG = "MSSTTManager";

    /**
     * All three are null when no session has been started or after stop.
     */
    private static SpeechRecognizer recognizer;
    private static MicrophoneStream microphone;
    private static String resultId;

    private MSSTTManager() {
    }

    /**
     * Each utterance's partial results (partEnd false) and its final one (partEnd true) share a
     * resultId. Without a token nothing starts. data is not read: the microphone gives the audio.
     */
    public static synchronized void translate(String language, DATA_TYPE type, byte[] data, STTCallBack callBack) {
        // Closes any earlier session before its fields are overwritten; otherwise the old
        // recognizer and microphone would keep running with nothing left to stop them.
        stop();
        // A token is asked for on every translate, so each session starts with a fresh one.
        TransAzureConfig config = callBack.onRenewToken();
        // stop has already run, so returning here leaves no session at all.
        if (config == null || TextUtils.isEmpty(config.getKey()) || TextUtils.isEmpty(config.getRegion())) {
            Logger.INSTANCE.e(TAG, "translate: no token from onRenewToken");
            return;
        }
        // The config's key is used as an authorization token, not as a subscription key.
        SpeechConfig speechConfig = SpeechConfig.fromAuthorizationToken(config.getKey(), config.getRegion());
        speechConfig.setSpeechRecognitionLanguage(language);
        microphone = new MicrophoneStream();
        recognizer = new SpeechRecognizer(speechConfig, AudioConfig.fromStreamInput(microphone));
        resultId = UUID.randomUUID().toString();
        // Every recognizing event is a partial result carrying the current utterance's resultId.
        recognizer.recognizing.addEventListener((s, e) -> callBack.onComplete(response(e, false)));
        // Results other than RecognizedSpeech, such as NoMatch, are dropped. The id is renewed
        // only after the final is sent, so the final shares its id with the partials before it and
        // the next utterance gets a new one.
        recognizer.recognized.addEventListener((s, e) -> {
            if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                callBack.onComplete(response(e, true));
                resultId = UUID.randomUUID().toString();
            }
        });
        // A cancellation is only logged; the callback is not told, and the session stays in the
        // fields until stop.
        recognizer.canceled.addEventListener((s, e) ->
                Logger.INSTANCE.w(TAG, "canceled: " + e.getReason() + " " + e.getErrorDetails()));
        // Returns at once; results arrive later through the listeners.
        recognizer.startContinuousRecognitionAsync();
    }

    private static TranslateResponse response(SpeechRecognitionEventArgs e, boolean partEnd) {
        TranslateResponse response = new TranslateResponse();
        response.setType(LuaCallbackType.AZURE_SPEECH_TO_TEXT);
        // Reads the static id when the event arrives, not when the session started.
        response.setResultId(resultId);
        response.setResult(e.getResult().getText());
        response.setPartEnd(partEnd);
        return response;
    }

    /**
     * The recognizer is closed before the microphone, and each field is nulled, so calling stop
     * again, or with no session, does nothing.
     */
    public static synchronized void stop() {
        if (recognizer != null) {
            recognizer.stopContinuousRecognitionAsync();
            recognizer.close();
            recognizer = null;
        }
        if (microphone != null) {
            microphone.close();
            microphone = null;
        }
    }
}
