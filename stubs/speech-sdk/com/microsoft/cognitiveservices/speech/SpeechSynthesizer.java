// Stand-in for Microsoft's Speech SDK and its cloud service: speaks text or SSML as the stand-in
// service's speech (see SpeechService), firing WordBoundary for each word.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.io.Closeable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

public final class SpeechSynthesizer implements Closeable {

    public final EventHandlerImpl<SpeechSynthesisWordBoundaryEventArgs> WordBoundary = new EventHandlerImpl<>();

    private final SpeechConfig config;

    /**
     * A null audioConfig keeps the audio in the result only, which is all the stand-in does.
     */
    public SpeechSynthesizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        config = speechConfig;
    }

    public SpeechSynthesizer(SpeechConfig speechConfig, AutoDetectSourceLanguageConfig autoDetectSourceLangConfig,
                             AudioConfig audioConfig) {
        this(speechConfig, audioConfig);
    }

    public SpeechSynthesisResult SpeakText(String text) {
        return speak(text, false);
    }

    /**
     * Speaks the text between the tags; word offsets count from the start of the SSML. SSML that
     * is not well-formed XML is canceled, as the service does.
     */
    public SpeechSynthesisResult SpeakSsml(String ssml) {
        return speak(ssml, true);
    }

    /**
     * Speaking ends before SpeakText returns, so there is nothing left to stop.
     */
    public Future<Void> StopSpeakingAsync() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() {
    }

    /**
     * WordBoundary fires for every word before this returns.
     */
    private SpeechSynthesisResult speak(String input, boolean ssml) {
        if (!SpeechConfig.hasCredentials(config.key, config.token)) {
            return canceled(CancellationErrorCode.AuthenticationFailure,
                    "Authentication failed: the config has neither a subscription key nor an authorization token");
        }
        if (ssml) {
            try {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(input)));
            } catch (Exception e) {
                return canceled(CancellationErrorCode.BadRequest, "SSML parsing error: " + e.getMessage());
            }
        }
        List<String> words = new ArrayList<>();
        List<Integer> offsets = new ArrayList<>();
        Matcher matcher = (ssml ? SpeechService.TAG_OR_WORD : SpeechService.WORD).matcher(input == null ? "" : input);
        while (matcher.find()) {
            if (matcher.group().charAt(0) != '<' && matcher.group().charAt(0) != '&') {
                words.add(matcher.group());
                offsets.add(matcher.start());
            }
        }
        if (words.isEmpty()) {
            return canceled(CancellationErrorCode.BadRequest, "Nothing to speak: the input holds no words");
        }
        int[] starts = new int[words.size()];
        byte[] wav = SpeechService.wav(SpeechService.speech(words, starts, 1));
        for (int i = 0; i < words.size(); i++) {
            WordBoundary.fireEvent(this, new SpeechSynthesisWordBoundaryEventArgs(
                    starts[i] * SpeechService.TICKS, offsets.get(i), words.get(i).length()));
        }
        return new SpeechSynthesisResult(wav, null);
    }

    private static SpeechSynthesisResult canceled(CancellationErrorCode code, String details) {
        return new SpeechSynthesisResult(new byte[0], new SpeechSynthesisCancellationDetails(code, details));
    }
}
