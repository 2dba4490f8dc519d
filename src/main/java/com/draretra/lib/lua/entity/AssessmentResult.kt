/*
 * Gson fills these fields from the engine's JSON answer, whose capitalised keys @SerializedName
 * maps onto the Kotlin names. A key missing from the JSON leaves its field at its default of 0,
 * 0.0 or null. The top level holds the recognized text and its candidates, each candidate holds
 * its words, and a candidate and a word each carry a Scores.
 */
package com.draretra.lib.lua.entity

import com.google.gson.annotations.SerializedName

/**
 * The detailed result of a recognition with pronunciation assessment: offsets and durations in
 * 100-ns ticks, scores out of 100.
 */
class AssessmentResult {
    @SerializedName("RecognitionStatus")
    var recognitionStatus: String? = null
    @SerializedName("Offset")
    var offset: Long = 0
    @SerializedName("Duration")
    var duration: Long = 0
    @SerializedName("DisplayText")
    var displayText: String? = null
    /**
     * Null when the answer has no NBest key; otherwise the candidates in the order the JSON lists
     * them.
     */
    @SerializedName("NBest")
    var nBest: List<Candidate>? = null

    class Candidate {
        @SerializedName("Confidence")
        var confidence: Double = 0.0
        @SerializedName("Lexical")
        var lexical: String? = null
        @SerializedName("Display")
        var display: String? = null
        @SerializedName("Words")
        var words: List<Word>? = null
        @SerializedName("PronunciationAssessment")
        var pronunciationAssessment: Scores? = null
    }

    class Word {
        @SerializedName("Word")
        var word: String? = null
        /**
         * Same tick unit as the top-level Offset, so a word's place in the audio is comparable
         * with the whole utterance's.
         */
        @SerializedName("Offset")
        var offset: Long = 0
        @SerializedName("Duration")
        var duration: Long = 0
        @SerializedName("PronunciationAssessment")
        var pronunciationAssessment: Scores? = null
    }

    /**
     * A word has its accuracy and error type; the whole utterance has all but the error type.
     */
    class Scores {
        @SerializedName("AccuracyScore")
        var accuracyScore: Double = 0.0
        @SerializedName("FluencyScore")
        var fluencyScore: Double = 0.0
        @SerializedName("CompletenessScore")
        var completenessScore: Double = 0.0
        @SerializedName("ProsodyScore")
        var prosodyScore: Double = 0.0
        @SerializedName("PronScore")
        var pronScore: Double = 0.0
        @SerializedName("ErrorType")
        var errorType: String? = null
    }
}
