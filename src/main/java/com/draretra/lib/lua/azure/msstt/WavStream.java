package com.draretra.lib.lua.azure.msstt;

import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the speech SDK the samples of a WAV stream: its RIFF header and every chunk before "data"
 * are skipped on the first read.
 */
public class WavStream extends PullAudioInputStreamCallback {

    private static final String TAG = "WavStream";

    private final DataInputStream stream;
    private boolean headerSkipped;

    public WavStream(InputStream wavStream) {
        stream = new DataInputStream(wavStream);
    }

    /**
     * 0 at the end of the audio, as the SDK expects.
     */
    @Override
    public int read(byte[] dataBuffer) {
        try {
            if (!headerSkipped) {
                headerSkipped = true;
                skipHeader();
            }
            return Math.max(0, stream.read(dataBuffer, 0, dataBuffer.length));
        } catch (IOException e) {
            Logger.INSTANCE.e(TAG, e);
            return 0;
        }
    }

    @Override
    public void close() {
        try {
            stream.close();
        } catch (IOException e) {
            Logger.INSTANCE.e(TAG, e);
        }
    }

    private void skipHeader() throws IOException {
        stream.readFully(new byte[12]);
        byte[] chunk = new byte[8];
        while (true) {
            stream.readFully(chunk);
            int size = (chunk[4] & 0xff) | (chunk[5] & 0xff) << 8 | (chunk[6] & 0xff) << 16 | (chunk[7] & 0xff) << 24;
            if (new String(chunk, 0, 4, "US-ASCII").equals("data")) {
                return;
            }
            stream.readFully(new byte[size + (size & 1)]);
        }
    }
}
