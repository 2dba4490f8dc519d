/*
 * Streams 16 kHz, 16-bit mono PCM audio into Azure continuous speech recognition and reports
 * partial and final text through one shared TranslateResponse. translate builds a recognizer on
 * the first call or when the language changes, using the token and region stored earlier by
 * refreshToken; at other times it only pushes audio into the open stream. Once a recognizer
 * exists, two timers run: one stops everything after about 120 seconds with no audio, and the
 * other asks the callback to renew the token every three minutes. stop tears all of this down and
 * also drops the stored config, so a token and region must be stored again before the next init.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.draretra.lib.lua.entity.LuaCallbackType;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class MicroSoftSttManager implements STTEngine {

    protected static final String TAG = MicroSoftSttManager.class.getSimpleName();
    private TransAzureConfig mAzureConfig;

    /**
     * A HashSet, so registering the same callback twice still notifies it only once per start or
     * stop.
     */
    private Set<STTLifeCycleCallback> lifeCycleCallbacks = new HashSet<>();
    /**
     * Lazily creates the shared instance on the first call and returns that same object
     * afterwards.
     */
    public static MicroSoftSttManager getInstance() {
        if (instance == null) {
            instance = new MicroSoftSttManager();
        }
        return instance;
    }
    private static MicroSoftSttManager instance;
    /**
     * Holds the id of the utterance in progress. The first partial sets it, and a final result, a
     * no-match or stop clears it. It is volatile because the recognizer listeners and stop can run
     * on different threads.
     */
    private volatile String uuid;
    private SpeechRecognizer speechRecognizer;
    private PushAudioInputStream pushAudioInputStream;
    private Timer sleepTimer;
    private Timer tokenTimer;
    private TimerTask stopTask;
    private static final int SLEEP_INTERVAL_TIME = 120;
    /**
     * Idle countdown in one-second timer ticks. The sleep timer lowers it, and both write and
     * startSleepTimer reset it to 120. It is static, so every instance shares it.
     */
    private static int CURRENT_SLEEP_INTERVAL_TIME = SLEEP_INTERVAL_TIME;
    private String srcLanguage;
    private boolean hasInited = false;
    private TimerTask task;
    private byte[] transData;
    private final TranslateResponse response = new TranslateResponse();
    private STTCallBack callBack;

    /**
     * Returns true when no language has been stored yet, and otherwise only when a non-empty new
     * code differs from the stored one. For example, stored "en-US" and new "zh-CN" gives true,
     * while new "" or "en-US" gives false.
     */
    private boolean languageChanged(String srcLanguage) {
        if (TextUtils.isEmpty(this.srcLanguage)) {
            return true;
        }
        if (TextUtils.isEmpty(srcLanguage)) {
            return false;
        }
        if (srcLanguage.equals(this.srcLanguage)) {
            return false;
        }

        return true;
    }

    /**
     * True only after a recognizer was started and while a config is held; stop clears both.
     */
    public boolean hasToken() {
        return hasInited && mAzureConfig != null;
    }

    /**
     * Ignores the call unless both token and region are non-empty. It keeps them for the next
     * recognizer build and also hands the token to a running recognizer, so that recognizer keeps
     * working without being rebuilt.
     */
    public void refreshToken(String token, String region) {
        Logger.INSTANCE.i(TAG, String.format(Locale.getDefault(), "refreshToken() region = %s", region));
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(region)) {
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(region)) {
                if (mAzureConfig == null) {
                    mAzureConfig = new TransAzureConfig();
                }
                mAzureConfig.setToken(token);
                mAzureConfig.setRegion(region);
            }
            if (speechRecognizer != null) {
                speechRecognizer.setAuthorizationToken(token);
            }
        }
    }

    @Override
    public void translate(String srcLanguage, byte[] data, STTCallBack callBack) {
        this.callBack = callBack;

        boolean validLang = !TextUtils.isEmpty(srcLanguage);
        // These flags only decide between init and a plain write. If the language is empty, or if
        // the recognizer is running with the same language, the audio goes straight to the open
        // stream.
        boolean unInit = !hasInited;
        boolean languageChanged = languageChanged(srcLanguage);
        Logger.INSTANCE.i(TAG, "validLang:" + validLang + " unInit:" + unInit + " languageChanged:" + languageChanged);
        if (!validLang || (!unInit && !languageChanged)) {//音频语言有效 并且 未初始化 或者 语言变化时 初始化
            write(data);
            return;
        }

        Logger.INSTANCE.i(TAG, "begin init...");
        TransAzureConfig config = mAzureConfig;
        // Without a stored token and region, nothing is built and this chunk of audio is dropped.
        if (config == null || TextUtils.isEmpty(config.getToken()) || TextUtils.isEmpty(config.getRegion())) {
            Logger.INSTANCE.e(TAG, "MSSTTManager init error: azure config is null !!!");
            return;
        }
        synchronized (this) {
            // Repeats the checks under the lock, so two threads that both passed the first test
            // build only one recognizer.
            if (!TextUtils.isEmpty(srcLanguage) && (!hasInited || languageChanged(srcLanguage))) {

                response.setType(LuaCallbackType.AZURE_SPEECH_TO_TEXT);
                this.srcLanguage = srcLanguage;

                transData = data;
                // On a language change the previous recognizer hears the end of its audio, gives
                // what it has and is closed before the new one replaces it.
                if (speechRecognizer != null) {
                    pushAudioInputStream.close();
                    try {
                        speechRecognizer.stopContinuousRecognitionAsync().get();
                    } catch (ExecutionException | InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    speechRecognizer.close();
                }
                // Audio written later must match this format: 16000 samples per second, 16 bits
                // per sample, one channel.
                pushAudioInputStream =
                        PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000, (short) (16), (short) (1)));
                AudioConfig audioInput = AudioConfig.fromStreamInput(pushAudioInputStream);
                SpeechConfig speechConfig = SpeechConfig.fromAuthorizationToken(mAzureConfig.getToken(), mAzureConfig.getRegion());
                speechConfig.setSpeechRecognitionLanguage(srcLanguage);
                speechConfig.enableDictation();
                speechRecognizer = new SpeechRecognizer(speechConfig, audioInput);
                Logger.INSTANCE.d(TAG, "add event listener ...");
                // A final result reuses the id opened by the first partial of the utterance, then
                // clears it so the next partial opens a new one. The same response object is
                // reused for every event: speech clears the error and a no-match clears the text
                // and id; other fields keep earlier values.
                speechRecognizer.recognized.addEventListener((s, e) -> {
                    if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                        final String text = e.getResult().getText();
                        Logger.INSTANCE.d(TAG, "recognized Final result received: text = " + text + "  resultId = " + uuid);
                        response.setResultId(uuid);
                        response.setResult(text);
                        response.setErrorMessage(null);
                        if (uuid != null) {
                            uuid = null;
                            response.setPartEnd(true);
                        }
                    } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                        if (uuid != null) {
                            uuid = null;
                        }
                        response.setResultId(null);
                        response.setResult(null);
                        response.setErrorMessage("Speech could not be recognized. no match ");
                    }
                    // Events can still come after stop() has dropped the callback.
                    STTCallBack current = this.callBack;
                    if (current != null) {
                        current.onComplete(response);
                    }
                });
                speechRecognizer.recognizing.addEventListener((s, e) -> {
                    // The first partial after a final result or a no-match opens a new id, and
                    // later partials of the same utterance reuse it. For example, the partials
                    // "hel" and "hello" and the final "Hello." all carry one id.
                    if (uuid == null) {
                        uuid = UUID.randomUUID().toString();
                    }
                    if (e.getResult().getReason() == ResultReason.NoMatch) {
                        Logger.INSTANCE.d(TAG, "Final result received: NOMATCH: Speech could not be recognized.");
                        response.setErrorMessage("Speech could not be recognizing. no match ");
                    } else if (e.getResult().getReason() == ResultReason.RecognizingSpeech) {
                        final String text = e.getResult().getText();
                        Logger.INSTANCE.d(TAG, "recognizing Final result received: " + text + "  uuid = " + uuid);
                        response.setResultId(uuid);
                        response.setResult(text);
                        response.setPartEnd(false);
                        response.setErrorMessage(null);
                    }
                    STTCallBack current = this.callBack;
                    if (current != null) {
                        current.onComplete(response);
                    }
                });
                speechRecognizer.canceled.addEventListener((s, e) -> {
                    Logger.INSTANCE.w(TAG, "you have canceled recognize by code : " + e.getErrorCode()
                            + ", details: " + e.getErrorDetails());
                    // A cancellation with an error code ends the whole session through stop. A
                    // cancellation without an error only gets logged.
                    if (e.getErrorCode() != CancellationErrorCode.NoError) {
                        stop();
                    }
                });
                Logger.INSTANCE.d(TAG, "startContinuousRecognitionAsync ...");
                try {
                    speechRecognizer.startContinuousRecognitionAsync().get();
                } catch (ExecutionException | InterruptedException e1) {
                    e1.printStackTrace();
                }
                // onSTTStart fires only for the first build, not when a language change rebuilds
                // the recognizer.
                if (!hasInited) {
                    for (STTLifeCycleCallback lifeCycleCallback : lifeCycleCallbacks) {
                        lifeCycleCallback.onSTTStart();
                    }
                }
                // Each build restarts the idle countdown. hasInited is set only after the
                // recognizer start call returns, even if that call threw.
                startSleepTimer();
                hasInited = true;
                scheduleRefreshToken();
            }
        }
        write(data);
    }

    /**
     * Ticks every 1000 ms, starting at once. Without writes, the counter falls from 120 to 0 over
     * 120 ticks, and the next tick calls stop. Cancelling the previous timer keeps a single
     * countdown running.
     */
    private void startSleepTimer() {
        CURRENT_SLEEP_INTERVAL_TIME = SLEEP_INTERVAL_TIME;
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }
        sleepTimer = new Timer();
        stopTask = new TimerTask() {
            @Override
            public void run() {
                Logger.INSTANCE.d(TAG, "timer task " + CURRENT_SLEEP_INTERVAL_TIME);
                if (CURRENT_SLEEP_INTERVAL_TIME > 0) {
                    CURRENT_SLEEP_INTERVAL_TIME--;
                } else {
                    Logger.INSTANCE.i(TAG, "stop in timer task");
                    stop();
                }
            }
        };
        sleepTimer.scheduleAtFixedRate(stopTask, 0, 1000);

    }

    /**
     * The timer is created once and reused. The task fires at once and then every 180000 ms,
     * asking whichever callback is current at that moment for a new token.
     */
    private void scheduleRefreshToken() {
        if (tokenTimer == null) {
            tokenTimer = new Timer();
        }
        task = new TimerTask() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onRenewToken();
                }
            }
        };
        tokenTimer.scheduleAtFixedRate(task, 0 , 3 * 60 * 1000);
    }

    /**
     * Skips null or empty chunks, so these never reset the idle countdown. Any exception, such as
     * writing before a stream exists, is logged and the chunk is lost.
     */
    private void write(byte[] data) {
        try {
            if (data != null && data.length > 0) {
                pushAudioInputStream.write(data);
                CURRENT_SLEEP_INTERVAL_TIME = SLEEP_INTERVAL_TIME;
            }
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "write data occurred error: " + e.getMessage());
        }
    }

    /**
     * Runs from callers, from the idle timer and from the canceled listener. Timers and tasks are
     * cancelled before the audio is closed, so no tick or renewal fires during teardown. onSTTStop
     * fires only if a recognizer had been started.
     */
    @Override
    public void stop() {
        if (hasInited) {
            Logger.INSTANCE.i(TAG, "stop() subtitle...");
        }
        try {
            if (task != null) {
                task.cancel();
                task = null;
            }
            if (stopTask != null) {
                stopTask.cancel();
                stopTask = null;
            }
            if (tokenTimer != null) {
                tokenTimer.cancel();
                tokenTimer = null;
            }
            if (sleepTimer != null) {
                sleepTimer.cancel();
                sleepTimer = null;
            }
            if (pushAudioInputStream != null) {
                pushAudioInputStream.close();
            }
            if (speechRecognizer != null) {
                // Stopping is requested without waiting for it to finish, and the reference is
                // then dropped.
                speechRecognizer.stopContinuousRecognitionAsync();
                speechRecognizer = null;
            }
            if (hasInited) {
                for (STTLifeCycleCallback callBack : lifeCycleCallbacks) {
                    callBack.onSTTStop();
                }
            }
            // Clearing the config makes hasToken false, and translate will not rebuild until a new
            // token and region are stored.
            callBack = null;
            mAzureConfig = null;
            hasInited = false;
            uuid = null;
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "stopContinuousRecognitionAsync occurred error: " + e.getMessage());
        }
    }

    @Override
    public void registerSttLifeCycleCallback(STTLifeCycleCallback callBack) {
        lifeCycleCallbacks.add(callBack);
    }

    @Override
    public void unRegisterSttLifeCycleCallback(STTLifeCycleCallback callBack) {
        lifeCycleCallbacks.remove(callBack);
    }
}
