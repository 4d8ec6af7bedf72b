package submix;

// Stand-in for the box's remote-submix capture device (what the app records of its own audio
// output for the car), which Robolectric lacks: a Robolectric shadow of android.media.AudioRecord,
// registered in src/test/resources/robolectric.properties. A blocking read returns as much audio
// (silence) as was asked for once that much audio has played, in real time, as the device does.

import android.media.AudioRecord;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioRecord.class)
public class ShadowSubmixAudioRecord {
    @RealObject
    private AudioRecord record;

    /** The device's period: 20 ms of audio. */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 50 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
        return true;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
        return play(size, 1);
    }

    @Implementation
    protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
        return play(size, 2);
    }

    @Implementation
    protected int native_read_in_float_array(float[] data, int offset, int size, boolean blocking) {
        return play(size, 4);
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object buffer, int size, boolean blocking) {
        return play(Math.min(size, ((ByteBuffer) buffer).capacity()), 1);
    }

    /** Waits while count units of 16-bit audio play; returns count. */
    private int play(int count, int unitBytes) {
        long bytesPerSecond = (long) record.getSampleRate() * record.getChannelCount() * 2;
        try {
            Thread.sleep(Math.max(1, count * unitBytes * 1000L / bytesPerSecond));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return AudioRecord.ERROR_DEAD_OBJECT;
        }
        return count;
    }
}
