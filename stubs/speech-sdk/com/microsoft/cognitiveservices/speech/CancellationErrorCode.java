// Stand-in for Microsoft's Speech SDK and its cloud service: the error behind a cancellation.
package com.microsoft.cognitiveservices.speech;

public enum CancellationErrorCode {
    NoError,
    AuthenticationFailure,
    BadRequest
}
