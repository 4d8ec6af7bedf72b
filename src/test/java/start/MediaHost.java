/*
 * Registers a fake AVC encoder with Robolectric's codec list and codec shadows, then runs two
 * daemon threads. One thread advances SystemClock in whole milliseconds as real time passes. The
 * other queues a small input picture into whatever codec the supplied getter returns, at the rate
 * captured when that codec was configured. Encoder.onConfigured writes configuredFps, which the
 * display thread reads on every pass; close stops both threads, waits for them and clears the
 * registered codecs.
 */
package start;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's media part that Robolectric lacks: the platform's AVC encoder (it puts SPS/PPS in its
 * output format and takes frames at its configured rate), the display that draws into the encoder's
 * input surface, and a clock that moves (SystemClock follows the wall clock, as on the box; the
 * special-audio relay paces itself by it). Nothing in the app is replaced: the app finds,
 * configures and drains this codec as it would on the box.
 */
public final class MediaHost implements AutoCloseable {
    /** The rate the encoder was configured with (max-fps-to-encoder), 0 before configure. */
    public volatile float configuredFps;
    private volatile boolean running = true;
    private final Thread display;
    private final Thread clock;

    private MediaHost(Supplier<MediaCodec> encoder) {
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        // Clears earlier registrations before adding the single host encoder.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {high})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // Every video/avc encoder the app creates is backed by an Encoder. A 32-byte picture plus
        // the five-byte prefix fits the larger buffer size given here.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 256, new Encoder()));
        display = new Thread(() -> draw(encoder), "host-display");
        display.setDaemon(true);
        display.start();
        clock = new Thread(this::tick, "host-clock");
        clock.setDaemon(true);
        clock.start();
    }

    /** Installs the host's encoder and audio source; the display draws into what encoder gives. */
    public static MediaHost install(Supplier<MediaCodec> encoder) {
        return new MediaHost(encoder);
    }

    /** SystemClock moves on with real time. */
    private void tick() {
        // Only whole milliseconds are moved, and last advances by exactly what was moved, so the
        // remainder carries over. If 3.7 ms have elapsed, the clock moves 3 ms and 0.7 ms is left
        // for the next pass.
        long last = System.nanoTime();
        while (running) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt from close ends the thread.
                return;
            }
            long now = System.nanoTime();
            long millis = (now - last) / 1_000_000;
            if (millis > 0) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
                last += millis * 1_000_000;
            }
        }
    }

    /** The display: a new picture into the encoder's surface at the rate the encoder takes. */
    private void draw(Supplier<MediaCodec> encoder) {
        long pts = 0;
        long next = System.nanoTime();
        while (running) {
            float fps = configuredFps;
            try {
                // The deadline grows by one frame period from the previous deadline rather than
                // from now, so late wakeups don't pile up drift. At 30 fps each step is 33,333,333
                // ns; before configure the thread polls every 10 ms.
                next += fps > 0 ? (long) (1e9 / fps) : 10_000_000L;
                Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
                MediaCodec codec = encoder.get();
                // When there is no codec yet or no configured rate, nothing is queued and the loop
                // keeps polling.
                if (codec == null || fps <= 0) {
                    continue;
                }
                // A timeout of 0 means no waiting: if no input buffer is free, this picture is
                // skipped.
                int index = codec.dequeueInputBuffer(0);
                if (index >= 0) {
                    ByteBuffer picture = codec.getInputBuffer(index);
                    int size = Math.min(picture.capacity(), 32);
                    // The presentation time rises by 1,000,000/fps microseconds per picture, which
                    // is 33,333 at 30 fps. At most 32 bytes of the buffer are queued.
                    codec.queueInputBuffer(index, 0, size, pts += (long) (1_000_000 / fps), 0);
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // the codec was stopped or released between two pictures
            }
        }
    }

    /** The encoder: an AVC start code and slice header per picture; SPS/PPS in its output format. */
    private final class Encoder implements ShadowMediaCodec.CodecConfig.Codec {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Each output starts with the fixed five-byte prefix, then copies input bytes until
            // the input runs out or the output is full.
            out.put(new byte[] {0, 0, 0, 1, 0x65});
            while (in.hasRemaining() && out.hasRemaining()) {
                out.put(in.get());
            }
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x64, 0, 0x28}));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, (byte) 0x80}));
            // max-fps-to-encoder takes precedence over frame-rate. The value is written during the
            // app's configure call and read by the display thread through the volatile field.
            configuredFps = format.containsKey("max-fps-to-encoder") ? format.getFloat("max-fps-to-encoder")
                    : format.getFloat("frame-rate");
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Clearing running before interrupting makes both loops exit whether they are sleeping or
        // between checks. Codecs are cleared only after both threads have finished.
        running = false;
        display.interrupt();
        clock.interrupt();
        display.join();
        clock.join();
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
    }
}
