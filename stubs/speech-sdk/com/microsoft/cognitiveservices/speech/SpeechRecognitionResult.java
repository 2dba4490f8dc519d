// Stand-in for Microsoft's Speech SDK and its cloud service: a speech recognizer's result.
package com.microsoft.cognitiveservices.speech;

public final class SpeechRecognitionResult extends RecognitionResult {

    SpeechRecognitionResult(ResultReason reason, String text, String json) {
        super(reason, text, json);
    }
}
