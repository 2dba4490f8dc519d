// Stand-in for Microsoft's Speech SDK and its cloud service: names of settings and result properties.
package com.microsoft.cognitiveservices.speech;

public enum PropertyId {
    /** Milliseconds of silence that end the utterance of recognizeOnceAsync (500 when unset). */
    SpeechServiceConnection_EndSilenceTimeoutMs,
    /** Milliseconds of silence before any speech that give NoMatch (5000 when unset). */
    SpeechServiceConnection_InitialSilenceTimeoutMs,
    /** Kept; the stand-in writes no log. */
    Speech_LogFilename,
    /** The service's JSON answer for a result. */
    SpeechServiceResponse_JsonResult
}
