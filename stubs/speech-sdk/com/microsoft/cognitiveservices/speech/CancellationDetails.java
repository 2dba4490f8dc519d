// Stand-in for Microsoft's Speech SDK and its cloud service: why a result was canceled.
package com.microsoft.cognitiveservices.speech;

public class CancellationDetails {

    private final CancellationReason reason;
    private final CancellationErrorCode errorCode;
    private final String errorDetails;

    CancellationDetails(CancellationReason reason, CancellationErrorCode errorCode, String errorDetails) {
        this.reason = reason;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    /**
     * Null for a result that wasn't canceled.
     */
    public static CancellationDetails fromResult(RecognitionResult result) {
        return result.cancellation;
    }

    public CancellationReason getReason() {
        return reason;
    }

    public CancellationErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    @Override
    public String toString() {
        return "CancellationReason:" + reason + " ErrorCode: " + errorCode + " ErrorDetails:" + errorDetails;
    }
}
