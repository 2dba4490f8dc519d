// Stand-in for Microsoft's Speech SDK and its cloud service: a recognition that ended early or at
// the end of its audio.
package com.microsoft.cognitiveservices.speech;

public final class SpeechRecognitionCanceledEventArgs extends SpeechRecognitionEventArgs {

    SpeechRecognitionCanceledEventArgs(String sessionId, SpeechRecognitionResult result) {
        super(sessionId, result);
    }

    public CancellationReason getReason() {
        return getResult().cancellation.getReason();
    }

    public CancellationErrorCode getErrorCode() {
        return getResult().cancellation.getErrorCode();
    }

    public String getErrorDetails() {
        return getResult().cancellation.getErrorDetails();
    }
}
