// Stand-in for Microsoft's Speech SDK and its cloud service: the scores of a pronunciation
// assessment, read from a result's JSON.
package com.microsoft.cognitiveservices.speech;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class PronunciationAssessmentResult {

    private final JsonObject scores;

    private PronunciationAssessmentResult(JsonObject scores) {
        this.scores = scores;
    }

    /**
     * Null when the result's JSON holds no assessment.
     */
    public static PronunciationAssessmentResult fromResult(RecognitionResult result) {
        String json = result.getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);
        JsonArray best = json.isEmpty() ? null : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("NBest");
        JsonObject scores = best == null || best.isEmpty() ? null
                : best.get(0).getAsJsonObject().getAsJsonObject("PronunciationAssessment");
        return scores == null ? null : new PronunciationAssessmentResult(scores);
    }

    public Double getAccuracyScore() {
        return scores.get("AccuracyScore").getAsDouble();
    }

    public Double getPronunciationScore() {
        return scores.get("PronScore").getAsDouble();
    }

    public Double getCompletenessScore() {
        return scores.get("CompletenessScore").getAsDouble();
    }

    public Double getFluencyScore() {
        return scores.get("FluencyScore").getAsDouble();
    }
}
