// Stand-in for Microsoft's Speech SDK and its cloud service: audio that the recognizer pulls.
package com.microsoft.cognitiveservices.speech.audio;

public abstract class PullAudioInputStreamCallback {

    /**
     * Fills dataBuffer with up to its length in bytes of PCM and returns how many; 0 ends the
     * audio. The recognizer calls it on its own thread.
     */
    public abstract int read(byte[] dataBuffer);

    public abstract void close();
}
