// Stand-in for Microsoft's Speech SDK and its cloud service: a synthesis result's audio, to be saved.
package com.microsoft.cognitiveservices.speech;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class AudioDataStream {

    private final SpeechSynthesisResult result;

    private AudioDataStream(SpeechSynthesisResult result) {
        this.result = result;
    }

    public static AudioDataStream fromResult(SpeechSynthesisResult result) {
        return new AudioDataStream(result);
    }

    public StreamStatus getStatus() {
        return result.cancellation == null ? StreamStatus.AllData : StreamStatus.Canceled;
    }

    public void saveToWavFile(String fileName) {
        try {
            Files.write(Paths.get(fileName), result.getAudioData());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Nothing is held outside the Java heap here.
     */
    public void close() {
    }
}
