/*
 * Recognizes speech from a whole InputStream of 16 kHz, 16-bit mono PCM audio with an Azure
 * subscription key, and sends each final recognized text to a callback. The first translate call
 * reads the endpoint config, builds the recognizer with an SDK log file in the app's external
 * cache directory and starts continuous recognition. That call and later ones then copy the given
 * stream into the push stream in 4096-byte chunks. stop closes the audio and the recognizer and
 * clears hasInited, so the next translate builds everything again.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.entity.LuaCallbackType;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public class MicroSoftSttManagerWithStream {


    private static final String TAG = MicroSoftSttManagerWithStream.class.getSimpleName();
    private static MicroSoftSttManagerWithStream instance;
    /**
     * Creates the instance on the first call, checking again under the class lock so that racing
     * first calls end up with the same object.
     */
    public static MicroSoftSttManagerWithStream getInstance() {
        if (instance == null) {
            synchronized (MicroSoftSttManagerWithStream.class) {
                if (instance == null) {
                    instance = new MicroSoftSttManagerWithStream();
                }
            }
        }
        return instance;
    }
    private PushAudioInputStream pushAudioInputStream;
    private SpeechRecognizer recognizer;
    private final TranslateResponse response = new TranslateResponse();
    /**
     * Only the first translate after creation or after a successful stop builds a recognizer.
     * Calls in between reuse it.
     */
    private boolean hasInited;

    /**
     * outputLanguage is used only at build time. While a recognizer is running, later calls ignore
     * their language and callback and only feed audio.
     */
    public void translate(String outputLanguage, InputStream stream, STTCallBack callBack) {
        if (!hasInited) {
            //初始化
            TransAzureConfig config = TranslateControl.INSTANCE.obtainAzureEndPoint();
            // This manager needs a subscription key and region, not a token. Without them, the
            // call returns before any audio is read.
            if (config == null || TextUtils.isEmpty(config.getKey()) || TextUtils.isEmpty(config.getRegion())) {
                Logger.INSTANCE.e(TAG, "MSSTTManager init error: azure config is null !!!");
                return;
            }

            File logDir = TranslateControl.INSTANCE.getApp().getExternalCacheDir();
            File logFile = new File(logDir, "ms_log.txt");
            response.setType(LuaCallbackType.AZURE_SPEECH_TO_TEXT);
            pushAudioInputStream =
                    PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000, (short) (16), (short) (1)));
            AudioConfig audioInput =
                    AudioConfig.fromStreamInput(pushAudioInputStream);
            // The key comes from the config read here, not from a token stored elsewhere.
            SpeechConfig speechConfig = SpeechConfig.fromSubscription(config.getKey(), config.getRegion());
            speechConfig.setSpeechRecognitionLanguage(outputLanguage);
            speechConfig.setProperty(PropertyId.Speech_LogFilename, logFile.getAbsolutePath());
            speechConfig.enableDictation();
            recognizer = new SpeechRecognizer(speechConfig, audioInput);
            Logger.INSTANCE.d(TAG, "add event listener ...");
            recognizer.recognized.addEventListener(new EventHandler<SpeechRecognitionEventArgs>() {
                @Override
                public void onEvent(Object o, SpeechRecognitionEventArgs e) {
                    if (e.getResult().getReason() == ResultReason.NoMatch) {
                        Logger.INSTANCE.d(TAG, "Final result received: NOMATCH: Speech could not be recognized.");
                    } else if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                        final String text = e.getResult().getText();
                        Logger.INSTANCE.d(TAG, "Final result received: " + text);
                        response.setResult(text);
                        // callBack is the one passed to the call that built the recognizer, and it
                        // receives every final result until stop. The response carries only the
                        // type and the text; a no-match is logged and never reported.
                        callBack.onComplete(response);
                    }
                }
            });
            // Partial results are received and dropped, so callers see only finished utterances.
            recognizer.recognizing.addEventListener(new EventHandler<SpeechRecognitionEventArgs>() {
                @Override
                public void onEvent(Object o, SpeechRecognitionEventArgs e) {
                }
            });

            recognizer.canceled.addEventListener(new EventHandler<SpeechRecognitionCanceledEventArgs>() {
                @Override
                public void onEvent(Object o, SpeechRecognitionCanceledEventArgs e) {
                    Logger.INSTANCE.w(TAG, "you have canceled recognize by code : " + e.getErrorCode()
                            + ", details: " + e.getErrorDetails());
                }
            });
            recognizer.sessionStopped.addEventListener(new EventHandler<SessionEventArgs>() {
                @Override
                public void onEvent(Object o, SessionEventArgs e) {
                    Logger.INSTANCE.w(TAG, "Stop translation.");
                }
            });
            try {
                recognizer.startContinuousRecognitionAsync().get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Set even if the start call threw, so later calls write into this recognizer without
            // starting it again.
            hasInited = true;
        }
        start(stream);
    }

    /**
     * Blocks the caller until the stream reports end of data, and leaves the stream open. Errors
     * while reading or writing are logged and end the copy early.
     */
    private void start(InputStream stream) {
        if (stream != null) {
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = stream.read(buffer, 0,  4096)) != -1) {
                    // A full read is written as is. A short read is trimmed first, since the whole
                    // array would include leftover bytes. For example, a 10000-byte stream goes in
                    // as 4096, 4096 and 1808 bytes.
                    if (len == 4096) {
                        pushAudioInputStream.write(buffer);
                    } else {
                        pushAudioInputStream.write(Arrays.copyOfRange(buffer, 0, len));
                    }
                }
            } catch (Exception e) {
                Logger.INSTANCE.e(TAG, "write stream data occurred error: " + e.getMessage());
            }
        }
    }

    /**
     * Ends the audio, waits for the recognizer to stop and closes it. Clearing hasInited makes the
     * next translate read the config again and build a new recognizer.
     */
    public void stop() {
        Logger.INSTANCE.d(TAG, "begin stop...");
        try {
            if (pushAudioInputStream != null) {
                pushAudioInputStream.close();
            }
            if (recognizer != null) {
                recognizer.stopContinuousRecognitionAsync().get();
                recognizer.close();
                recognizer = null;
            }
            // Reached only if every step succeeded. If closing or stopping throws, hasInited stays
            // true and the error is just logged.
            hasInited = false;
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "stopContinuousRecognitionAsync occurred error: " + e.getMessage());
        }
    }
}
