// Stand-in for Microsoft's Speech SDK and its cloud service: where a spoken word lies in the audio
// and in the text or SSML given.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisWordBoundaryEventArgs {

    private final long audioOffset;
    private final long textOffset;
    private final long wordLength;

    SpeechSynthesisWordBoundaryEventArgs(long audioOffset, long textOffset, long wordLength) {
        this.audioOffset = audioOffset;
        this.textOffset = textOffset;
        this.wordLength = wordLength;
    }

    /**
     * The word's start in the audio, in 100-ns ticks.
     */
    public long getAudioOffset() {
        return audioOffset;
    }

    /**
     * The word's index in the text or SSML that was spoken.
     */
    public long getTextOffset() {
        return textOffset;
    }

    /**
     * The word's length in characters.
     */
    public long getWordLength() {
        return wordLength;
    }
}
