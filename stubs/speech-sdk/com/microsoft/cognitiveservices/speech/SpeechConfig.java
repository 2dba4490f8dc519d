// Stand-in for Microsoft's Speech SDK and its cloud service: the credentials and settings of a
// recognizer or synthesizer.
package com.microsoft.cognitiveservices.speech;

import java.io.Closeable;

public final class SpeechConfig implements Closeable {

    final String key;
    final String token;
    final PropertyCollection properties = new PropertyCollection();
    private String speechSynthesisLanguage;
    private String speechSynthesisVoiceName;
    private OutputFormat outputFormat = OutputFormat.Simple;

    private SpeechConfig(String key, String token) {
        this.key = key;
        this.token = token;
    }

    /**
     * The stand-in service answers in every region; a key or a token is all it asks for.
     */
    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig(subscriptionKey, null);
    }

    public static SpeechConfig fromAuthorizationToken(String authorizationToken, String region) {
        return new SpeechConfig(null, authorizationToken);
    }

    static boolean hasCredentials(String key, String token) {
        return (key != null && !key.isEmpty()) || (token != null && !token.isEmpty());
    }

    /**
     * The stand-in's recognition reads the same in every language.
     */
    public void setSpeechRecognitionLanguage(String value) {
    }

    public String getSpeechSynthesisLanguage() {
        return speechSynthesisLanguage;
    }

    public void setSpeechSynthesisLanguage(String value) {
        speechSynthesisLanguage = value;
    }

    public String getSpeechSynthesisVoiceName() {
        return speechSynthesisVoiceName;
    }

    public void setSpeechSynthesisVoiceName(String value) {
        speechSynthesisVoiceName = value;
    }

    public void setProperty(PropertyId id, String value) {
        properties.setProperty(id, value);
    }

    /**
     * The stand-in's text has no punctuation to dictate.
     */
    public void enableDictation() {
    }

    /**
     * The stand-in's JSON always gives each word's offset and duration.
     */
    public void requestWordLevelTimestamps() {
    }

    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    /**
     * The stand-in's JSON always carries the detailed NBest list.
     */
    public void setOutputFormat(OutputFormat format) {
        outputFormat = format;
    }

    /**
     * The stand-in's text holds no profanity to mask.
     */
    public void setProfanity(ProfanityOption profanity) {
    }

    @Override
    public void close() {
    }
}
