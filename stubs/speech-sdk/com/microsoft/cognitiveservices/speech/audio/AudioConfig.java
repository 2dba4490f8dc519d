// Stand-in for Microsoft's Speech SDK and its cloud service: where a recognizer takes its audio.
package com.microsoft.cognitiveservices.speech.audio;

import java.io.Closeable;

public final class AudioConfig implements Closeable {

    private final AudioInputStream stream;
    private final PullAudioInputStreamCallback callback;

    private AudioConfig(AudioInputStream stream, PullAudioInputStreamCallback callback) {
        this.stream = stream;
        this.callback = callback;
    }

    public static AudioConfig fromStreamInput(AudioInputStream audioStream) {
        return new AudioConfig(audioStream, null);
    }

    public static AudioConfig fromStreamInput(PullAudioInputStreamCallback callback) {
        return new AudioConfig(null, callback);
    }

    /**
     * The stand-in recognizer's way in (no member of the SDK): bytes of 16 kHz 16-bit mono PCM
     * read into buffer, 0 at the end of the audio, -1 when none has come yet.
     */
    public int readAudio(byte[] buffer) {
        return callback != null ? Math.max(0, callback.read(buffer)) : stream.read(buffer);
    }

    /**
     * Closes a pull stream's callback; a push stream is closed by its writer.
     */
    @Override
    public void close() {
        if (callback != null) {
            callback.close();
        }
    }
}
