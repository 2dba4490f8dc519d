// Stand-in for Microsoft's Speech SDK and its cloud service: what every recognizer has.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.io.Closeable;

public abstract class Recognizer implements Closeable {

    public final EventHandlerImpl<SessionEventArgs> sessionStarted = new EventHandlerImpl<>();
    public final EventHandlerImpl<SessionEventArgs> sessionStopped = new EventHandlerImpl<>();

    /**
     * Set by PronunciationAssessmentConfig.applyTo or the Connection's phraseDetection message.
     */
    volatile PronunciationAssessmentConfig assessment;

    Recognizer() {
    }
}
