// Stand-in for Microsoft's Speech SDK and its cloud service: why a result holds no speech.
package com.microsoft.cognitiveservices.speech;

public final class NoMatchDetails {

    private final NoMatchReason reason;

    private NoMatchDetails(NoMatchReason reason) {
        this.reason = reason;
    }

    public static NoMatchDetails fromResult(RecognitionResult result) {
        return new NoMatchDetails(result.noMatchReason != null ? result.noMatchReason : NoMatchReason.NotRecognized);
    }

    public NoMatchReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "NoMatchReason:" + reason;
    }
}
