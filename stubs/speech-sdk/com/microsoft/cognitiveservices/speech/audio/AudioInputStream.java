// Stand-in for Microsoft's Speech SDK and its cloud service: an audio stream given to a recognizer.
package com.microsoft.cognitiveservices.speech.audio;

import java.io.Closeable;

public abstract class AudioInputStream implements Closeable {

    AudioInputStream() {
    }

    /**
     * A push stream of 16 kHz 16-bit mono PCM.
     */
    public static PushAudioInputStream createPushStream() {
        return new PushAudioInputStream();
    }

    /**
     * Bytes read into buffer, 0 at the end of the audio, -1 when none has come yet.
     */
    abstract int read(byte[] buffer);

    @Override
    public abstract void close();
}
