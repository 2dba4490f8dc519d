// Stand-in for Microsoft's Speech SDK and its cloud service: audio that the caller writes and the
// recognizer reads on its own thread.
package com.microsoft.cognitiveservices.speech.audio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class PushAudioInputStream extends AudioInputStream {

    private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    private volatile boolean closed;
    private byte[] chunk;
    private int at;

    PushAudioInputStream() {
    }

    public static PushAudioInputStream create(AudioStreamFormat format) {
        return new PushAudioInputStream();
    }

    /**
     * Queues a copy of the bytes; an empty array adds nothing.
     */
    public void write(byte[] dataBuffer) {
        if (dataBuffer.length > 0) {
            chunks.add(dataBuffer.clone());
        }
    }

    /**
     * Ends the audio: the recognizer reads what was written before, then meets the end.
     */
    @Override
    public void close() {
        closed = true;
    }

    @Override
    int read(byte[] buffer) {
        if (chunk == null || at == chunk.length) {
            boolean end = closed;
            try {
                chunk = chunks.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                chunk = null;
            }
            at = 0;
            if (chunk == null) {
                return end ? 0 : -1;
            }
        }
        int n = Math.min(buffer.length, chunk.length - at);
        System.arraycopy(chunk, at, buffer, 0, n);
        at += n;
        return n;
    }
}
