// Stand-in for Microsoft's Speech SDK and its cloud service: what the service answered for a stretch
// of audio.
package com.microsoft.cognitiveservices.speech;

public class RecognitionResult {

    private final ResultReason reason;
    private final String text;
    private final PropertyCollection properties = new PropertyCollection();
    NoMatchReason noMatchReason;
    CancellationDetails cancellation;

    RecognitionResult(ResultReason reason, String text, String json) {
        this.reason = reason;
        this.text = text;
        if (json != null) {
            properties.setProperty(PropertyId.SpeechServiceResponse_JsonResult, json);
        }
    }

    public ResultReason getReason() {
        return reason;
    }

    public String getText() {
        return text;
    }

    /**
     * SpeechServiceResponse_JsonResult holds the service's JSON for a recognized or no-match result.
     */
    public PropertyCollection getProperties() {
        return properties;
    }
}
