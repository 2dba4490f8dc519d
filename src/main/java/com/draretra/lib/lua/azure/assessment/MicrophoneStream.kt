/*
 * Feeds the Speech SDK from the device microphone and keeps a copy of everything read.
 * Construction starts a 16 kHz, 16-bit mono AudioRecord. Each SDK read pulls samples and appends
 * them to an in-memory buffer, and the first read alone also fires firstFrameCallback. close
 * releases the recorder and fixes the duration, after which read returns 0, and toAudioData hands
 * out the buffer.
 */
package com.draretra.lib.lua.azure.assessment

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

class MicrophoneStream() : PullAudioInputStreamCallback() {
    companion object {
        const val SAMPLE_RATE = 16000
    }

    private var recorder: AudioRecord? = null
    private var recordOutputStream: ByteArrayOutputStream? = null
    private var startRecordTS = 0L
    private var recordingTime = 0L
    /**
     * Starts true, so getAndSet lets only the first read of this instance fire the callback.
     */
    private val firstFrameState = AtomicBoolean(true)
    var firstFrameCallback: (() -> Unit)? = null

    init {
        initMic()
    }

    override fun read(bytes: ByteArray): Int {
        // A local copy makes the null check and the read use the same recorder even if close
        // clears the field meanwhile.
        val recorder = recorder
        if (recorder != null) {
            if (firstFrameState.getAndSet(false)) {
                firstFrameCallback?.let {
                    it()
                }
            }
            val recData: Int = recorder.read(bytes, 0, bytes.size)
            // A zero result or a negative AudioRecord error code is passed on as 0 and nothing is
            // buffered.
            if (recData > 0) {
                recordOutputStream?.write(bytes, 0, recData)
                return recData
            }
        }
        return 0
    }

    override fun close() {
        // Milliseconds from initMic to close.
        recordingTime = System.currentTimeMillis() - startRecordTS
        recorder?.apply {
            release()
        }
        recorder = null
    }

    /**
     * The buffer holds raw PCM at 32000 bytes per second (16000 samples of 2 bytes), so 3 s of
     * speech is about 96000 bytes.
     */
    fun toAudioData(): ByteArray? {
        return recordOutputStream?.run {
            val bytes = this.toByteArray()
            flush()
            close()
            bytes
        }
    }

    /**
     * Milliseconds recorded: so far while recording, from initMic to close once closed.
     */
    fun obtainRecordTime(): Long {
        return if (recorder != null) System.currentTimeMillis() - startRecordTS else recordingTime
    }

    private fun initMic() {
        recordOutputStream = ByteArrayOutputStream()
        val audioFormat = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()

        recorder = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(audioFormat)
            .build()

        recorder?.startRecording()
        startRecordTS = System.currentTimeMillis()
    }
}
