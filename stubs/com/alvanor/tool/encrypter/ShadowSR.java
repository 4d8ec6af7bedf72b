package com.alvanor.tool.encrypter;

// Stand-in for the device's native library behind com.alvanor.tool.encrypter.SR (JNI), used when
// the app runs under Robolectric (registered in src/test/resources/robolectric.properties).
// Only the natives the tree calls. Handles are plain counters; audio from the car comes in on a
// loopback UDP socket, USB and video set-up go to in-memory buffers. The natives that hide a
// string or a licence answer give a stand-in value: nothing is decoded, nothing is unlocked.

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.alvanor.tool.encrypter.SR")
public class ShadowSR {
    /** Stand-in for the device's request signature (z2); not the native's value. */
    public static final String STAND_IN_SIGN = "stand-in-sign";
    /** Stand-in for the activation link (y6); a URI, since the caller resolves a query on it. */
    public static final String STAND_IN_ACTIVATION_URL = "https://u.vendor.example/stand-in/activate";
    /** Stand-in for the overlay text (z4). */
    public static final String STAND_IN_OVERLAY_TEXT = "stand-in";

    private static final AtomicLong nextHandle = new AtomicLong(1);

    /** What a handle holds: a socket for received audio, buffers for what the app writes. */
    public static final class Handle {
        public DatagramSocket socket;
        public final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        public final ByteArrayOutputStream written = new ByteArrayOutputStream();
        public byte[] videoHeader;
        public byte[] videoConfig;
    }

    public static final Map<Long, Handle> handles = new ConcurrentHashMap<>();

    private static long open(Handle handle) {
        long id = nextHandle.getAndIncrement();
        handles.put(id, handle);
        return id;
    }

    private static Handle handle(long id) {
        return handles.computeIfAbsent(id, k -> new Handle());
    }

    @Implementation
    protected static String z2() {
        return STAND_IN_SIGN;
    }

    @Implementation
    protected static String y6() {
        return STAND_IN_ACTIVATION_URL;
    }

    @Implementation
    protected static String z4() {
        return STAND_IN_OVERLAY_TEXT;
    }

    /** Licence bits of a user: none set (not pro). */
    @Implementation
    protected static int r2(String userId) {
        return 0;
    }

    /** Takes the server's two status strings; the stand-in keeps nothing from them. */
    @Implementation
    protected static void x2(byte[] input, byte[] output) {
    }

    /** Video sender set-up: keeps the codec config buffers on the handle. */
    @Implementation
    protected static int g(byte[] input, byte[] output, int width, int height, int stride, int format, long handle) {
        Handle h = handle(handle);
        h.videoHeader = input;
        h.videoConfig = output;
        return 0;
    }

    /** USB write: appended to the handle's buffer; returns the bytes written. */
    @Implementation
    protected static int y4(long handle, byte[] buffer, int size, int flags) {
        handle(handle).written.write(buffer, 0, size);
        return size;
    }

    /** Audio from the car: a UDP socket on loopback at the given port. 0 when it cannot bind. */
    @Implementation
    protected static long u1(String host, int port, long context, int flags) {
        try {
            Handle h = new Handle();
            h.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            return open(h);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Receive loop: runs on the caller's thread until u2 closes the socket. */
    @Implementation
    protected static int u3(long handle) {
        Handle h = handles.get(handle);
        if (h == null || h.socket == null) {
            return -1;
        }
        byte[] buffer = new byte[65536];
        while (!h.socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                h.socket.receive(packet);
            } catch (Exception e) {
                break;
            }
            h.received.add(Arrays.copyOf(packet.getData(), packet.getLength()));
        }
        return 0;
    }

    /** Next received audio packet, or an empty one when none came within 100 ms. */
    @Implementation
    protected static byte[] u4(long handle) throws InterruptedException {
        Handle h = handles.get(handle);
        byte[] data = h == null ? null : h.received.poll(100, TimeUnit.MILLISECONDS);
        return data == null ? new byte[0] : data;
    }

    @Implementation
    protected static int u2(long handle) {
        Handle h = handles.remove(handle);
        if (h != null && h.socket != null) {
            h.socket.close();
        }
        return 0;
    }

    /** Audio to the car: a handle of its own; a sender thread takes the audio (see sendAudio). */
    @Implementation
    protected static long u(String name, int sampleRate, int channels, int bits, int size, ByteBuffer buffer,
            com.alvanor.lanberex.conn.session.audio.MainAudioSendSession session) {
        return sendAudio(name, sampleRate, channels, bits, size, buffer);
    }

    /** Counters of a handle: the bytes written to it. */
    @Implementation
    protected static long[] z11(long handle) {
        Handle h = handles.get(handle);
        return h == null ? null : new long[] {h.written.size()};
    }

    @Implementation
    protected static int p(long handle) {
        return u2(handle);
    }

    // ---- media: the video sender (r, x1a; g above) and the main-audio sender (u) ----

    /** What a sender to the car was given: where it sends, and the frames and bytes it sent. */
    public static final class Sender {
        public String host;
        public int port;
        public int frames;
        public long bytes;
        public long firstNanos;
        public long lastNanos;

        /** Frames per second between the first and the last frame sent. */
        public synchronized double frameRate() {
            return frames < 2 ? 0 : (frames - 1) * 1e9 / (lastNanos - firstNanos);
        }

        synchronized void sent(int length) {
            // the wall clock as the JDK gives it (Robolectric's clock stands still)
            java.time.Instant instant = java.time.Instant.now();
            long now = instant.getEpochSecond() * 1_000_000_000L + instant.getNano();
            if (frames++ == 0) {
                firstNanos = now;
            }
            lastNanos = now;
            bytes += length;
        }
    }

    /** Every sender opened, by handle; kept after the handle is closed, for a test to read. */
    public static final Map<Long, Sender> senders = new ConcurrentHashMap<>();

    private static long openSender(String host, int port) {
        long id = open(new Handle());
        Sender sender = new Sender();
        sender.host = host;
        sender.port = port;
        senders.put(id, sender);
        return id;
    }

    /** Video sender to the car's video data port. */
    @Implementation
    protected static long r(String host, int port) {
        return openSender(host, port);
    }

    /** One encoded video frame to the car; returns the bytes sent, -1 on a closed handle. */
    @Implementation
    protected static int x1a(ByteBuffer buffer, int offset, int length, long handle) {
        Sender sender = senders.get(handle);
        if (sender == null || !handles.containsKey(handle)) {
            return -1;
        }
        sender.sent(length);
        return length;
    }

    /**
     * Main audio: host, data port, sample rate, bytes per sample frame, chunk size and the direct
     * buffer the recorder fills. As the device's sender does, a thread takes one chunk from the
     * buffer per chunk period of audio until the handle is closed (p).
     */
    private static long sendAudio(String host, int port, int sampleRate, int frameBytes, int chunk,
            ByteBuffer buffer) {
        long id = openSender(host, port);
        Sender sender = senders.get(id);
        long periodNanos = 1_000_000_000L * chunk / Math.max(1, sampleRate * frameBytes);
        Thread thread = new Thread(() -> {
            while (handles.containsKey(id)) {
                LockSupport.parkNanos(periodNanos);
                int length = Math.min(buffer.limit(), chunk);
                if (length > 0 && handles.containsKey(id)) {
                    sender.sent(length);
                }
            }
        }, "ShadowSR-audio-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }
}
