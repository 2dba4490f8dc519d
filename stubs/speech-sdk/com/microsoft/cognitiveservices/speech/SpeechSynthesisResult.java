// Stand-in for Microsoft's Speech SDK and its cloud service: the audio of a synthesis, or why there
// is none.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisResult {

    private final byte[] audioData;
    final SpeechSynthesisCancellationDetails cancellation;

    SpeechSynthesisResult(byte[] audioData, SpeechSynthesisCancellationDetails cancellation) {
        this.audioData = audioData;
        this.cancellation = cancellation;
    }

    public ResultReason getReason() {
        return cancellation == null ? ResultReason.SynthesizingAudioCompleted : ResultReason.Canceled;
    }

    /**
     * The whole WAV (16 kHz 16-bit mono), empty when canceled.
     */
    public byte[] getAudioData() {
        return audioData;
    }

    /**
     * Nothing is held outside the Java heap here.
     */
    public void close() {
    }
}
