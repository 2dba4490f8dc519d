// Stand-in for Microsoft's Speech SDK and its cloud service: a recognition session's start or stop.
package com.microsoft.cognitiveservices.speech;

public class SessionEventArgs {

    private final String sessionId;

    SessionEventArgs(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
