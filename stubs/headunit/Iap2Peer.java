/*
 * start runs a thread that polls the link, appends what arrived to pending and cuts whole packets
 * from it, each beginning at the first 0xFF byte and sized either six for the detect or by the
 * header's length field; each packet is logged to received and exchanged before handle answers it.
 * packet frames the replies, raising the shared seq only for packets that carry a payload and
 * echoing the box's last seq as the ack, and write sends them under the same instance lock. await
 * polls received every 5 ms and returns null once the timeout passes; sendDetectFirst must be set
 * before start.
 */
package headunit;

// Stand-in for the car's side of iAP2 (the accessory the box talks to as the device), written from
// what the app's iAP2 code (app.iap.IapSession, HidgReader, PacketBuilder) sends and parses. It
// runs on one of the two links the app has: the USB HID gadget (the report files of
// ShadowHidgReader) or the USB accessory link (the ShadowSR handle the app writes with SR.y4 and
// reads with SR.u4). It answers the detect and the link sync, identifies itself, answers the
// authentication requests with its own certificate and signature (nothing is checked on either
// side), then asks for now-playing and call-state updates, and sends location sentences only
// when the box asks for them. Everything the box sends is kept in order.

import com.alvanor.tool.encrypter.ShadowSR;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class Iap2Peer {
    static final byte[] DETECT = {(byte) 0xFF, 0x55, 0x02, 0x00, (byte) 0xEE, 0x10};
    static final int CONTROL_SESSION = 10;
    static final int FILE_SESSION = 11;
    /** Report sizes of the gadget by report id 1..12 (HidgReader's table). */
    static final int[] REPORT_PAYLOAD = {5, 9, 13, 17, 25, 49, 95, 193, 257, 385, 513, 767};

    /** One received link packet of the box. */
    public static final class Packet {
        public final byte[] data;

        Packet(byte[] data) {
            this.data = data;
        }

        public boolean isDetect() {
            return data.length == 6 && data[1] == 0x55;
        }

        public int control() {
            return isDetect() ? 0 : data[4] & 0xFF;
        }

        public int seq() {
            return data[5] & 0xFF;
        }

        public int ack() {
            return data[6] & 0xFF;
        }

        /** The control-session message id, or -1. */
        public int messageId() {
            return data.length >= 16 && data[9] == 0x40 && data[10] == 0x40 ? (data[13] & 0xFF) << 8 | (data[14] & 0xFF) : -1;
        }

        /** The message's parameters by id (the last of a repeated id). */
        public Map<Integer, byte[]> params() {
            return parseParams(data, 15, data.length - 1);
        }
    }

    interface Link {
        void write(byte[] packet) throws IOException;

        /** Bytes the box sent since the last call (may be empty). */
        byte[] read() throws IOException;
    }

    /** The box's packets, in order. */
    public final List<Packet> received = new CopyOnWriteArrayList<>();
    /** Both directions, one line a packet ("car> ..." / "box> ..."). */
    public final List<String> exchanged = new CopyOnWriteArrayList<>();
    /** The next packet goes out with a wrong header checksum. */
    public volatile boolean corruptNext;
    public volatile boolean sendDetectFirst;

    private final Link link;
    private final boolean hid;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final KeyPair keys;
    private Thread thread;
    private volatile boolean running;
    private int seq = 0x2F;
    private int lastBoxSeq;
    private boolean detected;

    private Iap2Peer(Link link, boolean hid) {
        this.link = link;
        this.hid = hid;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            keys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * On the HID gadget: the box writes its reports to gadgetPath, the car's go to hostReports.
     * The car starts the link with the detect.
     */
    public static Iap2Peer onHidGadget(String gadgetPath, String hostReports) {
        new File(hostReports).delete();
        Iap2Peer peer = new Iap2Peer(new Link() {
            long readUpTo;

            @Override
            public void write(byte[] packet) throws IOException {
                int id = 0;
                while (REPORT_PAYLOAD[id] < packet.length + 1) {
                    id++;
                }
                byte[] report = new byte[1 + REPORT_PAYLOAD[id]];
                report[0] = (byte) (id + 1);
                System.arraycopy(packet, 0, report, 2, packet.length);
                try (FileOutputStream out = new FileOutputStream(hostReports, true)) {
                    out.write(report);
                }
            }

            @Override
            public byte[] read() throws IOException {
                File file = new File(gadgetPath);
                if (file.length() < readUpTo) {
                    readUpTo = 0; // the box opened the gadget anew
                }
                ByteArrayOutputStream packets = new ByteArrayOutputStream();
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    while (in.length() > readUpTo) {
                        in.seek(readUpTo);
                        int id = in.read();
                        if (id < 1 || id > REPORT_PAYLOAD.length || readUpTo + 1 + REPORT_PAYLOAD[id - 1] > in.length()) {
                            break;
                        }
                        byte[] payload = new byte[REPORT_PAYLOAD[id - 1]];
                        in.readFully(payload);
                        readUpTo += 1 + payload.length;
                        // payload: the link control byte, then the packet, padded
                        int length = payload[2] == 0x55 ? 6 : (payload[3] & 0xFF) << 8 | (payload[4] & 0xFF);
                        packets.write(payload, 1, Math.min(length, payload.length - 1));
                    }
                } catch (java.io.FileNotFoundException e) {
                    // the box has not opened the gadget yet
                }
                return packets.toByteArray();
            }
        }, true);
        peer.sendDetectFirst = true;
        return peer;
    }

    /** On the USB accessory link: the ShadowSR handle the box opened. The box starts with the detect. */
    public static Iap2Peer onUsbLink(long handle) {
        ShadowSR.Handle h = ShadowSR.handles.computeIfAbsent(handle, k -> new ShadowSR.Handle());
        return new Iap2Peer(new Link() {
            int readUpTo;

            @Override
            public void write(byte[] packet) {
                h.received.add(packet);
            }

            @Override
            public byte[] read() {
                byte[] all = h.written.toByteArray();
                byte[] fresh = new byte[Math.max(0, all.length - readUpTo)];
                System.arraycopy(all, readUpTo, fresh, 0, fresh.length);
                readUpTo += fresh.length;
                return fresh;
            }
        }, false);
    }

    public Iap2Peer start() {
        running = true;
        thread = new Thread(this::loop, "Iap2PeerThread");
        thread.start();
        return this;
    }

    public void stop() throws InterruptedException {
        running = false;
        if (thread != null) {
            thread.join(2000);
        }
    }

    /** Waits until the box sent a control message with this id. */
    public Packet await(int messageId, long timeoutMs) throws InterruptedException {
        return await(p -> p.messageId() == messageId, timeoutMs);
    }

    /** Waits until the box sent a packet that matches. */
    public Packet await(Predicate<Packet> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Packet p : received) {
                if (match.test(p)) {
                    return p;
                }
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The sequence number of the last packet the car sent. */
    public synchronized int lastSentSeq() {
        return seq & 0xFF;
    }

    private void loop() {
        try {
            if (sendDetectFirst) {
                write(DETECT.clone(), "detect");
            }
            while (running) {
                byte[] bytes = link.read();
                pending.write(bytes, 0, bytes.length);
                Packet packet;
                while ((packet = nextPacket()) != null) {
                    received.add(packet);
                    exchanged.add("box> " + describe(packet));
                    handle(packet);
                }
                Thread.sleep(2);
            }
        } catch (Exception e) {
            exchanged.add("peer stopped: " + e);
        }
    }

    private Packet nextPacket() {
        byte[] data = pending.toByteArray();
        int start = 0;
        while (start < data.length && data[start] != (byte) 0xFF) {
            start++;
        }
        if (data.length - start < 6) {
            return null;
        }
        int length = data[start + 1] == 0x55 ? 6 : (data[start + 2] & 0xFF) << 8 | (data[start + 3] & 0xFF);
        if (length < 6 || data.length - start < length) {
            return null;
        }
        byte[] packet = new byte[length];
        System.arraycopy(data, start, packet, 0, length);
        pending.reset();
        pending.write(data, start + length, data.length - start - length);
        return new Packet(packet);
    }

    private void handle(Packet p) throws Exception {
        if (p.isDetect()) {
            if (!detected) {
                detected = true;
                if (!sendDetectFirst) {
                    write(DETECT.clone(), "detect");
                }
                sendSyn();
            }
            return;
        }
        lastBoxSeq = p.seq();
        if ((p.control() & 0x80) != 0) {
            sendAck();
            return;
        }
        if (p.data.length <= 9) {
            return;
        }
        sendAck();
        switch (p.messageId()) {
            case 0x1D00:
                sendIdentification();
                break;
            case 0xAA00:
                sendMessage(0xAA01, param(0, certificate()));
                break;
            case 0xAA02: {
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(keys.getPrivate());
                signature.update(p.params().getOrDefault(0, new byte[0]));
                sendMessage(0xAA03, param(0, signature.sign()));
                break;
            }
            case 0xAA05:
                // now-playing: the media item's title, artist and album; the playback status
                sendMessage(0x5000, concat(param(0, concat(param(1, new byte[0]), param(6, new byte[0]), param(12, new byte[0]))),
                        param(1, concat(param(0, new byte[0]), param(1, new byte[0]), param(16, new byte[0])))));
                sendMessage(0x4154, new byte[0]);
                break;
            case 0xFFFA:
                sendMessage(0xFFFB, concat(param(1, text("$GPGGA,120000.00,5230.000,N,01323.000,E,1,08,0.9,34.0,M,,M,,*4A")),
                        param(1, text("$GPRMC,120000.00,A,5230.000,N,01323.000,E,0.0,0.0,010125,,,A*6C"))));
                break;
            default:
                break;
        }
    }

    public void sendSyn() throws IOException {
        // link version 1, 4 outstanding, max packet 1024, retransmit 1000 ms, cumulative ack 100 ms,
        // 3 retransmits, 3 cumulative acks; the control session, then the file-transfer session
        byte[] params = {1, 4, 0x04, 0x00, 0x03, (byte) 0xE8, 0x00, 0x64, 3, 3,
                CONTROL_SESSION, 0, 1, FILE_SESSION, 1, 1};
        write(packet(0x80, 0, params), "SYN");
    }

    private void sendAck() throws IOException {
        write(packet(0x40, 0, null), "ACK " + lastBoxSeq);
    }

    private void sendIdentification() throws IOException {
        int[] sends = {0x1D01, 0xAA01, 0xAA03, 0x5000, 0x4154, 0xFFFB, 0x5002, 0xAE02};
        int[] receives = {0x1D00, 0x1D02, 0xAA00, 0xAA02, 0xAA05, 0x5001, 0x4155, 0x4158, 0x4C01, 0x4C04,
                0x4E04, 0x4E09, 0x4E0A, 0x4E0B, 0x4E0C, 0x4E0D, 0x4E0E, 0x5700, 0x5702, 0xA102, 0xAE01,
                0xFFFA, 0xFFFC, 0xFFF0};
        byte[] location = concat(param(0, new byte[] {0, 1}), param(1, text("GPS")), param(17, new byte[0]), param(18, new byte[0]));
        sendMessage(0x1D01, concat(param(0, text("Stand-in head unit")), param(1, text("HU-1")),
                param(2, text("Stand-in")), param(6, ids(sends)), param(7, ids(receives)), param(22, location)));
    }

    /** Sends a control-session message with the given encoded parameters. */
    public synchronized void sendMessage(int messageId, byte[] params) throws IOException {
        byte[] payload = new byte[6 + params.length];
        payload[0] = 0x40;
        payload[1] = 0x40;
        payload[2] = (byte) (payload.length >> 8);
        payload[3] = (byte) payload.length;
        payload[4] = (byte) (messageId >> 8);
        payload[5] = (byte) messageId;
        System.arraycopy(params, 0, payload, 6, params.length);
        write(packet(0x40, CONTROL_SESSION, payload), String.format("0x%04X", messageId));
    }

    private synchronized byte[] packet(int control, int session, byte[] payload) {
        int length = 9 + (payload == null ? 0 : payload.length + 1);
        byte[] d = new byte[length];
        d[0] = (byte) 0xFF;
        d[1] = 0x5A;
        d[2] = (byte) (length >> 8);
        d[3] = (byte) length;
        d[4] = (byte) control;
        d[5] = (byte) (payload == null ? seq : ++seq);
        d[6] = (byte) lastBoxSeq;
        d[7] = (byte) session;
        d[8] = checksum(d, 0, 8);
        if (payload != null) {
            System.arraycopy(payload, 0, d, 9, payload.length);
            d[length - 1] = checksum(d, 9, payload.length);
        }
        return d;
    }

    private synchronized void write(byte[] packet, String what) throws IOException {
        if (corruptNext && packet.length > 8) {
            corruptNext = false;
            packet[8]++;
            what += " (bad checksum)";
        }
        exchanged.add("car> " + what);
        link.write(packet);
    }

    static byte checksum(byte[] d, int from, int count) {
        int sum = 0;
        for (int i = from; i < from + count; i++) {
            sum += d[i];
        }
        return (byte) -sum;
    }

    static String describe(Packet p) {
        if (p.isDetect()) {
            return "detect";
        }
        if ((p.control() & 0x80) != 0) {
            return "SYN+ACK";
        }
        if (p.data.length <= 9) {
            return "ACK " + p.ack();
        }
        int id = p.messageId();
        return id < 0 ? "datagram (session " + (p.data[7] & 0xFF) + ")" : String.format("0x%04X", id);
    }

    static Map<Integer, byte[]> parseParams(byte[] data, int from, int end) {
        Map<Integer, byte[]> params = new LinkedHashMap<>();
        int pos = from;
        while (pos + 4 <= end) {
            int length = (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
            if (length < 4 || pos + length > end) {
                break;
            }
            byte[] value = new byte[length - 4];
            System.arraycopy(data, pos + 4, value, 0, value.length);
            params.put((data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF), value);
            pos += length;
        }
        return params;
    }

    static byte[] param(int id, byte[] value) {
        byte[] p = new byte[4 + value.length];
        p[0] = (byte) (p.length >> 8);
        p[1] = (byte) p.length;
        p[2] = (byte) (id >> 8);
        p[3] = (byte) id;
        System.arraycopy(value, 0, p, 4, value.length);
        return p;
    }

    static byte[] text(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        byte[] t = new byte[b.length + 1];
        System.arraycopy(b, 0, t, 0, b.length);
        return t;
    }

    static byte[] ids(int[] ids) {
        byte[] b = new byte[ids.length * 2];
        for (int i = 0; i < ids.length; i++) {
            b[2 * i] = (byte) (ids[i] >> 8);
            b[2 * i + 1] = (byte) ids[i];
        }
        return b;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] der(int tag, byte[]... parts) {
        byte[] body = concat(parts);
        List<Byte> head = new ArrayList<>();
        head.add((byte) tag);
        if (body.length < 0x80) {
            head.add((byte) body.length);
        } else if (body.length < 0x100) {
            head.add((byte) 0x81);
            head.add((byte) body.length);
        } else {
            head.add((byte) 0x82);
            head.add((byte) (body.length >> 8));
            head.add((byte) body.length);
        }
        byte[] out = new byte[head.size() + body.length];
        for (int i = 0; i < head.size(); i++) {
            out[i] = head.get(i);
        }
        System.arraycopy(body, 0, out, head.size(), body.length);
        return out;
    }

    /** A self-signed X.509 (v1) certificate of the peer's EC key, signed SHA256withECDSA. */
    byte[] certificate() throws Exception {
        byte[] algorithm = der(0x30, der(0x06, new byte[] {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02}));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] {0x55, 0x04, 0x03}),
                der(0x0C, "Stand-in head unit".getBytes(StandardCharsets.UTF_8)))));
        byte[] validity = der(0x30, der(0x17, "250101000000Z".getBytes(StandardCharsets.US_ASCII)),
                der(0x17, "491231235959Z".getBytes(StandardCharsets.US_ASCII)));
        byte[] tbs = der(0x30, der(0x02, new byte[] {1}), algorithm, name, validity, name, keys.getPublic().getEncoded());
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keys.getPrivate());
        signature.update(tbs);
        byte[] sig = signature.sign();
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        return der(0x30, tbs, algorithm, der(0x03, bits));
    }
}
