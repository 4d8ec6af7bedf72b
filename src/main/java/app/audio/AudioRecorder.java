/*
 * Opens a remote-submix capture in the constructor and starts it at once, so read() can be called
 * straight away. Each read blocks until one chunk is filled and marks that chunk's length with the
 * buffer's limit. stop() ends capture and releases the recorder.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import java.nio.ByteBuffer;

/**
 * Captures the box's own audio output (16-bit stereo PCM) for the main-audio stream to the car.
 * The native sender reads each chunk from {@link #frameSize}, a direct buffer of
 * {@link #bufferSize} bytes: one latency period of audio.
 */
public final class AudioRecorder {
    public final int sampleRate;
    public final int bufferSize;
    public final ByteBuffer frameSize;
    public final AudioRecord record;

    public AudioRecorder(int sampleRate, int latencyMs) {
        this.sampleRate = sampleRate;
        // Four bytes per stereo 16-bit frame: 48000 Hz at 20 ms gives 48000 * 4 * 20 / 1000 = 3840
        // bytes.
        this.bufferSize = sampleRate * 4 * latencyMs / 1000;
        this.frameSize = ByteBuffer.allocateDirect(bufferSize);
        this.record = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, sampleRate,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(getBufferSize(sampleRate), bufferSize) * 2);
        this.record.startRecording();
    }

    /** The smallest capture buffer for 16-bit stereo at this rate. */
    public static int getBufferSize(int sampleRate) {
        return AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
    }

    /** Fills frameSize with the next chunk; returns the bytes read (negative on error). */
    public int read() {
        frameSize.clear();
        int n = record.read(frameSize, bufferSize, AudioRecord.READ_BLOCKING);
        if (n > 0) {
            // On zero or a negative error code the limit stays at capacity, so callers must check
            // the returned count before reading the buffer.
            frameSize.limit(n);
        }
        return n;
    }

    public void stop() {
        try {
            record.stop();
        } finally {
            // release runs even if stop throws, so the native recorder is freed either way.
            record.release();
        }
    }
}
