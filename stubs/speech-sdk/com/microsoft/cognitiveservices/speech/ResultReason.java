// Stand-in for Microsoft's Speech SDK and its cloud service: why a result came.
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
    NoMatch,
    Canceled,
    RecognizingSpeech,
    RecognizedSpeech,
    SynthesizingAudioCompleted
}
