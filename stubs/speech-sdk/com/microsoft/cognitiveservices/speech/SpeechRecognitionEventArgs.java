// Stand-in for Microsoft's Speech SDK and its cloud service: a recognizing or recognized event.
package com.microsoft.cognitiveservices.speech;

public class SpeechRecognitionEventArgs extends SessionEventArgs {

    private final SpeechRecognitionResult result;

    SpeechRecognitionEventArgs(String sessionId, SpeechRecognitionResult result) {
        super(sessionId);
        this.result = result;
    }

    public SpeechRecognitionResult getResult() {
        return result;
    }
}
