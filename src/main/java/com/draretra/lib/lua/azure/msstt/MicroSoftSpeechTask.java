/*
 * Turns a WAV voice stream into text with Azure continuous dictation, blocking the calling thread
 * until recognition ends. stsToken stores a token and region taken from the STS callback; request
 * then calls speechToText, which builds config, audio input and recognizer per call, lets its
 * listeners gather text into one TranslateResponse, and waits on a latch they release. Problems it
 * detects come back as responses with negative codes, while an empty language returns null.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.draretra.lib.lua.entity.LuaCallbackType;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.speech.ISTask;
import com.draretra.lib.lua.speech.IStsCallback;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class MicroSoftSpeechTask extends ISTask {

    private static final String TAG = "MicroSoftSpeechTask";

    public MicroSoftSpeechTask(String language, InputStream voiceStream) {
        super(language, voiceStream);
    }

    /**
     * Set only by stsToken; optString yields an empty string for a missing key, which speechToText
     * treats as no credentials and answers with -4.
     */
    private String token;
    private String region;
    /**
     * Made anew for each speechToText call; one countDown releases the waiting thread.
     */
    private CountDownLatch downLatch;

    @Override
    protected void stsToken(IStsCallback iStsCallback) {
        if (iStsCallback != null) {
            JSONObject object = iStsCallback.onStsGot();
            // A null object leaves any earlier token and region in place.
            if (object != null) {
                token = object.optString("token");
                region = object.optString("region");
            }
        }
    }

    @Override
    protected TranslateResponse request() {
        return speechToText();
    }

    public TranslateResponse speechToText() {
        if (TextUtils.isEmpty(language)) {
            // An empty language returns null before any SDK object is created.
            return null;
        }
        Logger.INSTANCE.i(TAG, "speechToText begin init...");
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(region)) {
            Logger.INSTANCE.e(TAG, "speechToText MSSTTManager init error: azure config is null !!!");
            TranslateResponse response = new TranslateResponse();
            response.setCode(-4);
            response.setErrorMessage("token or region can not be null");
            return response;
        }
        // One id per call, stamped on the response whenever recognized text is appended.
        final String resultId = UUID.randomUUID().toString();
        final TranslateResponse response = new TranslateResponse();
        response.setType(LuaCallbackType.AZURE_SPEECH_TO_TEXT);
        AudioConfig audioConfig = AudioConfig.fromStreamInput(new WavStream(voiceStream));
        SpeechConfig speechConfig = SpeechConfig.fromAuthorizationToken(token, region);
        speechConfig.setSpeechRecognitionLanguage(language);
        speechConfig.enableDictation();
        SpeechRecognizer recognizer = new SpeechRecognizer(speechConfig, audioConfig);
        try {
            downLatch = new CountDownLatch(1);
            // Recognized speech appends text and keeps waiting. A NoMatch is a silent stretch, a
            // failure only while nothing was heard; recognition goes on to the end of the stream.
            // Other reasons or cancellation release the latch.
            recognizer.recognized.addEventListener((o, speechRecognitionEventArgs) -> {
                Logger.INSTANCE.i(TAG, "speechRecognitionEventArgs reason:" + speechRecognitionEventArgs.getResult().getReason().name());
                if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.RecognizedSpeech) {
                    String text = speechRecognitionEventArgs.getResult().getText();
                    Logger.INSTANCE.d(TAG, "recognized Final result received: text = "
                            + text + "  resultId = " + resultId);
                    response.setResultId(resultId);
                    response.append(text);
                    response.setCode(0);
                    response.setErrorMessage(null);
                } else if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.NoMatch) {
                    // A later RecognizedSpeech resets code to 0 and clears the message, so a -1
                    // from a silent opening is overwritten once speech is heard.
                    if (response.getResult() == null) {
                        response.setCode(-1);
                        response.setErrorMessage("Speech could not be recognized. no match ");
                    }
                } else {
                    response.setCode(-1);
                    response.setErrorMessage(speechRecognitionEventArgs.getResult().getReason().name());
                    downLatch.countDown();
                }
            });
            recognizer.canceled.addEventListener((o, speechRecognitionCanceledEventArgs) -> {
                Logger.INSTANCE.i(TAG, "speechRecognitionEventArgs reason cancel:" + speechRecognitionCanceledEventArgs.getReason().name());
                // EndOfStream is the normal end once the WAV stream is exhausted and keeps the
                // code the recognized events left; any other reason makes it -1.
                if (speechRecognitionCanceledEventArgs.getReason() != CancellationReason.EndOfStream) {
                    response.setCode(-1);
                    response.setErrorMessage(speechRecognitionCanceledEventArgs.getReason().name());
                }
                downLatch.countDown();
            });
            // get() waits only until recognition has started; the latch then blocks, with no
            // timeout, until a listener counts it down.
            recognizer.startContinuousRecognitionAsync().get();
            downLatch.await();
            return response;
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            // -3 covers both a failed start and an interrupted wait; the finally block still runs.
            response.setCode(-3);
            response.setErrorMessage("result is null.may be network error.");
            return response;
        } finally {
            // Recognition is ended and what this call made, the voice stream included, released.
            try {
                // Stop is awaited before the recognizer and configs are closed; a failure there is
                // only printed and closing goes ahead.
                recognizer.stopContinuousRecognitionAsync().get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
            recognizer.close();
            audioConfig.close();
            speechConfig.close();
        }
    }
}
