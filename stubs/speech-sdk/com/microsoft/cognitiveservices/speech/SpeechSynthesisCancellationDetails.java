// Stand-in for Microsoft's Speech SDK and its cloud service: why a synthesis was canceled.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisCancellationDetails extends CancellationDetails {

    SpeechSynthesisCancellationDetails(CancellationErrorCode errorCode, String errorDetails) {
        super(CancellationReason.Error, errorCode, errorDetails);
    }

    /**
     * Null for a result that wasn't canceled.
     */
    public static SpeechSynthesisCancellationDetails fromResult(SpeechSynthesisResult result) {
        return result.cancellation;
    }
}
