// Stand-in for Microsoft's Speech SDK and its cloud service: the settings of a pronunciation
// assessment, with its reference text.
package com.microsoft.cognitiveservices.speech;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

public final class PronunciationAssessmentConfig {

    private final JsonObject json;

    PronunciationAssessmentConfig(JsonObject json) {
        this.json = json;
    }

    /**
     * Takes keys such as ReferenceText, GradingSystem, Dimension, EnableMiscue and
     * EnableProsodyAssessment; the stand-in scores with the reference text and the prosody switch.
     */
    public static PronunciationAssessmentConfig fromJson(String json) {
        return new PronunciationAssessmentConfig(JsonParser.parseString(json).getAsJsonObject());
    }

    public void enableProsodyAssessment() {
        json.addProperty("EnableProsodyAssessment", true);
    }

    public void applyTo(Recognizer recognizer) {
        recognizer.assessment = this;
    }

    public String toJson() {
        return json.toString();
    }

    String referenceText() {
        return value("ReferenceText");
    }

    boolean prosody() {
        return "true".equalsIgnoreCase(value("EnableProsodyAssessment"));
    }

    /**
     * Keys are read without regard to case: the phraseDetection message writes them in camel case.
     */
    private String value(String key) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key) && entry.getValue().isJsonPrimitive()) {
                return entry.getValue().getAsString();
            }
        }
        return "";
    }
}
