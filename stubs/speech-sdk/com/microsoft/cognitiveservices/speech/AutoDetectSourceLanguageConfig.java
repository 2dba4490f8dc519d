// Stand-in for Microsoft's Speech SDK and its cloud service: language detection for a synthesizer
// (the stand-in's speech is the same in every language).
package com.microsoft.cognitiveservices.speech;

public final class AutoDetectSourceLanguageConfig {

    private AutoDetectSourceLanguageConfig() {
    }

    public static AutoDetectSourceLanguageConfig fromOpenRange() {
        return new AutoDetectSourceLanguageConfig();
    }
}
