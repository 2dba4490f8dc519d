// Stand-in for Microsoft's Speech SDK and its cloud service: why speech wasn't recognized.
package com.microsoft.cognitiveservices.speech;

public enum NoMatchReason {
    NotRecognized(1),
    InitialSilenceTimeout(2),
    InitialBabbleTimeout(3),
    KeywordNotRecognized(4);

    private final int value;

    NoMatchReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
