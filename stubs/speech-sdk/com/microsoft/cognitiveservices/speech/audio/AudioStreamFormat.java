// Stand-in for Microsoft's Speech SDK and its cloud service: the format of a push stream.
package com.microsoft.cognitiveservices.speech.audio;

/**
 * The stand-in reads 16 kHz 16-bit mono PCM, the format that every caller asks for.
 */
public final class AudioStreamFormat {

    private AudioStreamFormat() {
    }

    public static AudioStreamFormat getWaveFormatPCM(long samplesPerSecond, short bitsPerSample, short channels) {
        return new AudioStreamFormat();
    }
}
