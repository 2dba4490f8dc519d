// Stand-in for Microsoft's Speech SDK and its cloud service: why a recognition or synthesis ended early.
package com.microsoft.cognitiveservices.speech;

public enum CancellationReason {
    Error(1),
    EndOfStream(2);

    private final int value;

    CancellationReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
