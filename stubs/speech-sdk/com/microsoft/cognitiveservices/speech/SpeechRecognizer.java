// Stand-in for Microsoft's Speech SDK and its cloud service: recognizes the audio it reads, on its
// own thread, as the stand-in service does (see SpeechService).
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * The audio goes in 10 ms frames; a frame is sound when its RMS passes 300. A run of sound ends a
 * word at 50 ms of silence (runs under 30 ms are clicks and dropped) and the utterance at the end
 * silence (EndSilenceTimeoutMs for recognizeOnceAsync, else 500 ms) or the end of the audio:
 * recognizing fires after each word, recognized with the utterance's text and JSON at its end.
 * Silence alone for the initial silence timeout, or up to the end of audio that gave no result,
 * gives NoMatch (InitialSilenceTimeout). recognizeOnceAsync stops after its first result;
 * continuous recognition goes on to the end of the audio, then fires canceled (EndOfStream).
 * Without a key or token, canceled (Error, AuthenticationFailure) comes instead. sessionStarted
 * and sessionStopped frame each run.
 */
public final class SpeechRecognizer extends Recognizer {

    private static final int FRAME = 160;
    private static final int WORD_GAP = 5;
    private static final int MIN_WORD = 3 * FRAME;

    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognized = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionCanceledEventArgs> canceled = new EventHandlerImpl<>();

    private final SpeechConfig config;
    private final AudioConfig audio;
    private volatile String token;
    private volatile boolean stopping;
    private CompletableFuture<Void> started;
    private CompletableFuture<SpeechRecognitionResult> first;
    private CompletableFuture<Void> ended = CompletableFuture.completedFuture(null);

    // The state of a run, kept by its thread.
    private String sessionId;
    private boolean once;
    private int results;
    private int endSilence;
    private int initialSilence;
    private long position;
    private long turnStart;
    private long utteranceStart;
    private short[] utterance;
    private int length;
    private int wordStart = -1;
    private int silent;
    private List<SpeechService.Word> words;

    public SpeechRecognizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        config = speechConfig;
        audio = audioConfig;
        token = speechConfig.token;
    }

    public void setAuthorizationToken(String token) {
        this.token = token;
    }

    /**
     * Completes with the first result: recognized speech, NoMatch, or the cancellation.
     */
    public Future<SpeechRecognitionResult> recognizeOnceAsync() {
        start(true);
        return first;
    }

    /**
     * Completes once sessionStarted has fired.
     */
    public Future<Void> startContinuousRecognitionAsync() {
        start(false);
        return started;
    }

    /**
     * The result of the audio read so far comes first, then sessionStopped; completes when the
     * run's thread has ended.
     */
    public Future<Void> stopContinuousRecognitionAsync() {
        stopping = true;
        return ended;
    }

    @Override
    public void close() {
        stopping = true;
    }

    private synchronized void start(boolean single) {
        once = single;
        stopping = false;
        results = 0;
        sessionId = SpeechService.id();
        PropertyCollection properties = config.properties;
        endSilence = 16 * (single ? properties.getMillis(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, 500) : 500);
        initialSilence = 16 * properties.getMillis(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, 5000);
        turnStart = position;
        utterance = null;
        wordStart = -1;
        started = new CompletableFuture<>();
        first = new CompletableFuture<>();
        ended = new CompletableFuture<>();
        Thread thread = new Thread(this::run, "SpeechRecognizer-" + sessionId);
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        SessionEventArgs session = new SessionEventArgs(sessionId);
        sessionStarted.fireEvent(this, session);
        started.complete(null);
        if (SpeechConfig.hasCredentials(config.key, token)) {
            read();
        } else {
            cancel(CancellationReason.Error, CancellationErrorCode.AuthenticationFailure,
                    "Authentication failed: the recognizer has neither a subscription key nor an authorization token");
        }
        first.complete(null);
        sessionStopped.fireEvent(this, session);
        ended.complete(null);
    }

    private void read() {
        byte[] buffer = new byte[3200];
        short[] frame = new short[FRAME];
        int filled = 0;
        int low = -1;
        while (!stopping) {
            int n = audio.readAudio(buffer);
            if (n == 0) {
                endOfStream();
                return;
            }
            for (int i = 0; i < n && !stopping; i++) {
                if (low < 0) {
                    low = buffer[i] & 0xff;
                    continue;
                }
                frame[filled++] = (short) (low | buffer[i] << 8);
                low = -1;
                if (filled == FRAME) {
                    frame(frame);
                    filled = 0;
                }
            }
        }
        if (wordStart >= 0) {
            endWord();
        }
        if (utterance != null) {
            finish();
        }
    }

    private void frame(short[] frame) {
        double energy = 0;
        for (short sample : frame) {
            energy += sample * sample;
        }
        boolean sound = Math.sqrt(energy / FRAME) > 300;
        position += FRAME;
        if (sound && utterance == null) {
            utterance = new short[SpeechService.RATE];
            length = 0;
            utteranceStart = position - FRAME;
            words = new ArrayList<>();
        }
        if (utterance == null) {
            if (position - turnStart >= initialSilence) {
                noMatch();
            }
            return;
        }
        if (length + FRAME > utterance.length) {
            utterance = Arrays.copyOf(utterance, 2 * utterance.length);
        }
        System.arraycopy(frame, 0, utterance, length, FRAME);
        length += FRAME;
        if (sound) {
            wordStart = wordStart < 0 ? length - FRAME : wordStart;
            silent = 0;
            return;
        }
        if (++silent == WORD_GAP && wordStart >= 0) {
            endWord();
        }
        if (utterance != null && silent * FRAME >= endSilence) {
            finish();
        }
    }

    /**
     * The word that ended before the silent frames, trimmed to its samples above 100.
     */
    private void endWord() {
        int from = wordStart;
        int to = length - silent * FRAME;
        wordStart = -1;
        while (from < to && Math.abs(utterance[from]) < 100) {
            from++;
        }
        while (to > from && Math.abs(utterance[to - 1]) < 100) {
            to--;
        }
        if (to - from < MIN_WORD) {
            if (words.isEmpty()) {
                utterance = null;
            }
            return;
        }
        double[] confidence = new double[1];
        String text = SpeechService.word(utterance, from, to, confidence);
        words.add(new SpeechService.Word(text, utteranceStart + from, utteranceStart + to, confidence[0]));
        recognizing.fireEvent(this, new SpeechRecognitionEventArgs(sessionId,
                new SpeechRecognitionResult(ResultReason.RecognizingSpeech, SpeechService.text(words), null)));
    }

    private void finish() {
        List<SpeechService.Word> said = words;
        utterance = null;
        turnStart = position;
        if (!said.isEmpty()) {
            deliver(new SpeechRecognitionResult(ResultReason.RecognizedSpeech, SpeechService.text(said),
                    SpeechService.detailed(said, assessment)));
        }
    }

    private void noMatch() {
        String json = SpeechService.status("InitialSilenceTimeout", turnStart, position).toString();
        SpeechRecognitionResult result = new SpeechRecognitionResult(ResultReason.NoMatch, "", json);
        result.noMatchReason = NoMatchReason.InitialSilenceTimeout;
        turnStart = position;
        deliver(result);
    }

    private void deliver(SpeechRecognitionResult result) {
        results++;
        stopping |= once;
        recognized.fireEvent(this, new SpeechRecognitionEventArgs(sessionId, result));
        first.complete(result);
    }

    private void endOfStream() {
        if (wordStart >= 0) {
            endWord();
        }
        if (utterance != null) {
            finish();
        }
        if (results == 0) {
            noMatch();
        }
        if (!once) {
            cancel(CancellationReason.EndOfStream, CancellationErrorCode.NoError, "");
        }
    }

    private void cancel(CancellationReason reason, CancellationErrorCode code, String details) {
        SpeechRecognitionResult result = new SpeechRecognitionResult(ResultReason.Canceled, "", null);
        result.cancellation = new CancellationDetails(reason, code, details);
        canceled.fireEvent(this, new SpeechRecognitionCanceledEventArgs(sessionId, result));
        first.complete(result);
    }
}
