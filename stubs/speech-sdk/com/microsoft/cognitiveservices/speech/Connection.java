// Stand-in for Microsoft's Speech SDK and its cloud service: the messages a recognizer sends its
// service.
package com.microsoft.cognitiveservices.speech;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Connection {

    private final Recognizer recognizer;

    private Connection(Recognizer recognizer) {
        this.recognizer = recognizer;
    }

    public static Connection fromRecognizer(Recognizer recognizer) {
        return new Connection(recognizer);
    }

    /**
     * speech.context's phraseDetection with enrichment.pronunciationAssessment applies that
     * assessment to the recognizer's next results; other messages change nothing in the stand-in.
     */
    public void setMessageProperty(String path, String propertyName, String propertyValue) {
        if (!"speech.context".equals(path) || !"phraseDetection".equals(propertyName)) {
            return;
        }
        JsonElement enrichment = JsonParser.parseString(propertyValue).getAsJsonObject().get("enrichment");
        JsonElement assessment = enrichment != null && enrichment.isJsonObject()
                ? enrichment.getAsJsonObject().get("pronunciationAssessment") : null;
        if (assessment != null && assessment.isJsonObject()) {
            recognizer.assessment = new PronunciationAssessmentConfig(assessment.getAsJsonObject());
        }
    }
}
