/*
 * Builders take the peer's number to acknowledge and return a packet ready for IapWorker.send.
 * Control messages go through setMessage, which lays out the message frame and its payload
 * checksum, and file-transfer datagrams go through ofDatagram; both start from header(). Parameter
 * values are TlvValue objects turned into bytes by AppUtils.encodeEntries. A group parameter nests
 * a further map, so one group can carry a whole record such as a now-playing item. The parse
 * methods read received packets with the same offsets and never treat the trailing checksum as
 * data.
 */
package app.iap;

import android.os.Build;

import app.iap.params.Iap2BoolParam;
import app.iap.params.Iap2IntParam;
import app.iap.params.Iap2LongParam;
import app.iap.params.Iap2ShortParam;
import app.iap.params.Iap2StringParam;
import app.iap.params.Iap2StructParam;
import app.iap.params.TlvBytes;
import app.iap.params.TlvEmpty;
import app.pc.NowPlayingInfo;
import app.util3.AppUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One iAP2 link packet (data: the whole packet, as received or to be sent) and the builders of
 * the packets this side (the device role) sends.
 * <p>
 * Link packet: FF 5A, packet length (2), control byte (SYN 0x80, ACK 0x40, EAK 0x20), sequence
 * number, acknowledged number, session id, header checksum; then the payload and its checksum.
 * A control-session message as payload: 40 40, message length (2), message id (2), then its
 * parameters (length (2), id (2), value), all big-endian; a message of n parameter bytes makes a
 * packet of n + 16 bytes. A file-transfer datagram as payload: transfer id, control byte, data.
 * <p>
 * ackSeq is the peer's sequence number the packet acknowledges. The sender fills in its own
 * sequence number and, for control messages, the control session id (left 0 here), and
 * recomputes the header checksum.
 * <p>
 * Message ids follow the iAP2 message table where the callers' flow shows the message; the ones
 * marked unsure are the nearest device-side message for the builder's name.
 */
public class PacketBuilder {
    /**
     * The whole packet; builders replace the array, and IapWorker.send edits it in place before
     * the write.
     */
    public byte[] data;
    /**
     * Copied into byte 6 when a builder makes the header; changing it afterwards does not touch
     * data.
     */
    public byte ackSeq;
    /**
     * Set, the packet goes out at once without a new number and is not kept for a resend.
     */
    public boolean urgent;

    // File-transfer datagram control bytes
    static final int FT_FIRST = 0x80;
    static final int FT_LAST = 0x40;
    static final int FT_CANCEL = 0x02;
    static final int FT_SETUP = 0x04;

    /**
     * Only affects packets built after the call through setMessageId or setMessage.
     */
    public void setAckSeq(byte ackSeq) {
        this.ackSeq = ackSeq;
    }

    /** A message without parameters. */
    public void setMessageId(int msgId) {
        // Sixteen bytes: the 9-byte header, 40 40, the length, the id and the payload checksum.
        setMessage(new byte[0], msgId, 16);
    }

    /** A message of the encoded parameters; totalLen is their length + 16. */
    public void setMessage(byte[] payload, int msgId, int totalLen) {
        byte[] d = header(totalLen, ackSeq, (byte) 0);
        d[9] = 0x40;
        d[10] = 0x40;
        // Counts from the 40 40 marker to the last parameter, leaving out the 9-byte header and
        // the final checksum; a message without parameters gives 6.
        int msgLen = totalLen - 10;
        d[11] = (byte) (msgLen >> 8);
        d[12] = (byte) msgLen;
        d[13] = (byte) (msgId >> 8);
        d[14] = (byte) msgId;
        // totalLen must be payload.length + 16. A smaller value lets the checksum overwrite the
        // last payload byte or makes arraycopy throw, and a larger one leaves zero bytes before
        // the checksum.
        System.arraycopy(payload, 0, d, 15, payload.length);
        // Taken after the copy because it covers the whole message from byte 9; the header
        // checksum from header() is left as it is.
        d[totalLen - 1] = checksum(d, totalLen - 10, 9);
        data = d;
    }

    public boolean isSync() {
        // Tests the SYN bit of the control byte, so a SYN+ACK answer passes too.
        return data != null && data.length > 4 && (data[4] & 0x80) != 0;
    }

    /** A bare acknowledgement: the header alone. */
    public boolean isAck() {
        // The length test keeps a SYN+ACK, which carries link parameters, from counting as a bare
        // acknowledgement.
        return data != null && data.length <= 9 && data.length > 4 && (data[4] & 0x40) != 0;
    }

    /** The message id of a control-session message. */
    public int getMessageId() {
        // Packets too short to hold an id, such as a bare ACK, yield 0.
        if (data == null || data.length < 15) {
            return 0;
        }
        return (data[13] & 255) << 8 | (data[14] & 255);
    }

    /** The message's parameters by id. */
    public HashMap parseParams() {
        // Sixteen bytes is a message without parameters; the parsed region runs from byte 15 up to
        // the final checksum, not including it.
        if (data == null || data.length < 16) {
            return new HashMap();
        }
        return AppUtils.parseMessageMap(data, 15, data.length - 16);
    }

    /** The message's parameters in order (0, 1, ...), for messages that repeat one id. */
    public HashMap parseParamList() {
        // Keys are list.size() at insertion, 0, 1, 2 and so on, so repeated parameter ids keep
        // their order instead of overwriting each other; the ids themselves are dropped.
        HashMap list = new HashMap();
        // end is the checksum's index, so no parameter may reach into it.
        int end = data.length - 1;
        int pos = 15;
        while (pos + 4 <= end) {
            int len = (data[pos] & 255) << 8 | (data[pos + 1] & 255);
            // A length under 4 would not move pos forward, and one running past end would be cut
            // off; both stop the parse and keep what was read.
            if (len < 4 || pos + len > end) {
                break;
            }
            byte[] value = new byte[len - 4];
            System.arraycopy(data, pos + 4, value, 0, value.length);
            list.put(list.size(), value);
            pos += len;
        }
        return list;
    }

    /** Two's complement of the sum of len bytes from start. */
    public static byte checksum(byte[] data, int len, int start) {
        // Sums signed bytes and keeps the low 8 bits of the negated sum, so the bytes plus the
        // result add to 0 mod 256. Example: FF 5A sums to -1 + 90 = 89, giving -89, which is 0xA7,
        // and 0x59 + 0xA7 = 0x100.
        int sum = 0;
        for (int i = start; i < start + len; i++) {
            sum += data[i];
        }
        return (byte) -sum;
    }

    /**
     * Makes the 9-byte header of a totalLen-byte packet with only the ACK bit set and sequence 0;
     * the rest of the array stays zero for the caller to fill.
     */
    static byte[] header(int totalLen, byte ack, byte session) {
        byte[] d = new byte[totalLen];
        d[0] = (byte) 0xFF;
        d[1] = 0x5A;
        d[2] = (byte) (totalLen >> 8);
        d[3] = (byte) totalLen;
        d[4] = 0x40;
        d[6] = ack;
        d[7] = session;
        // Valid for sequence 0 only; anything that later changes bytes 0 to 7 must redo it.
        d[8] = checksum(d, 8, 0);
        return d;
    }

    /**
     * The packet is the encoder's output plus 16 bytes of framing.
     */
    static PacketBuilder ofMessage(byte ack, int msgId, Map params) {
        PacketBuilder p = new PacketBuilder();
        p.ackSeq = ack;
        byte[] encoded = AppUtils.encodeEntries(params);
        p.setMessage(encoded, msgId, encoded.length + 16);
        return p;
    }

    static PacketBuilder ofMessage(byte ack, int msgId, int id, Object value) {
        HashMap params = new HashMap();
        params.put(id, value);
        return ofMessage(ack, msgId, params);
    }

    static Iap2StructParam group(int id, Map params) {
        Iap2StructParam group = new Iap2StructParam(id);
        // The map is set as given, not copied, so later changes to it show in the encoded group.
        group.setParams(params);
        return group;
    }

    /** A datagram on the file-transfer session. */
    static PacketBuilder ofDatagram(byte ack, byte session, byte[] datagram) {
        // The 9 header bytes plus the trailing checksum; a 2-byte cancel datagram makes a 12-byte
        // packet.
        int totalLen = datagram.length + 10;
        // send keeps a nonzero session byte set here; a 0 would be replaced with the control
        // session id.
        byte[] d = header(totalLen, ack, session);
        System.arraycopy(datagram, 0, d, 9, datagram.length);
        // The payload checksum covers only the datagram bytes, which start at index 9.
        d[totalLen - 1] = checksum(d, datagram.length, 9);
        PacketBuilder p = new PacketBuilder();
        p.ackSeq = ack;
        p.data = d;
        return p;
    }

    public static PacketBuilder ofAck(byte ack) {
        PacketBuilder p = new PacketBuilder();
        p.ackSeq = ack;
        // The header alone, with the ACK bit and ack; when urgent, send gives it the current
        // sequence number.
        p.data = header(9, ack, (byte) 0);
        return p;
    }

    /** The answer to a SYN: the peer's packet with its link parameters, acknowledged. */
    public static PacketBuilder ofSynAck(byte ack, byte[] syn) {
        PacketBuilder p = new PacketBuilder();
        p.ackSeq = ack;
        // A clone, so the received array is left untouched while the peer's link parameters go
        // back unchanged.
        p.data = syn.clone();
        // 0xC0 sets both the SYN and the ACK bits. Only the header changed, so only its checksum
        // is redone and the payload checksum still holds.
        p.data[4] = (byte) 0xC0;
        p.data[6] = ack;
        p.data[8] = checksum(p.data, 8, 0);
        return p;
    }

    // ---- file transfer (artwork) ----

    /** Cancels transfer ftId. */
    public static PacketBuilder ofTransferCancel(byte ack, byte ftId, byte sessionId) {
        return ofDatagram(ack, sessionId, new byte[]{ftId, FT_CANCEL});
    }

    /** Announces transfer ftId of size bytes. */
    public static PacketBuilder ofTransferSetup(byte ack, byte ftId, long size, int version, byte sessionId) {
        byte[] datagram = new byte[10];
        datagram[0] = ftId;
        datagram[1] = FT_SETUP;
        // Eight bytes, most significant first: a size of 1000 gives 00 00 00 00 00 00 03 E8.
        for (int i = 0; i < 8; i++) {
            datagram[2 + i] = (byte) (size >> (8 * (7 - i)));
        }
        return ofDatagram(ack, sessionId, datagram);
    }

    /** One piece of transfer ftId: the whole file, its first, a middle or its last piece. */
    public static PacketBuilder ofTransferData(byte ack, byte ftId, byte[] chunk, boolean whole, boolean first, boolean last, byte sessionId) {
        // whole wins over first and last: whole gives 0xC0, first gives 0x80, last gives 0x40 and
        // a middle piece gives 0.
        int control = whole ? FT_FIRST | FT_LAST : first ? FT_FIRST : last ? FT_LAST : 0;
        // A null chunk sends only the two leading bytes.
        int n = chunk == null ? 0 : chunk.length;
        byte[] datagram = new byte[n + 2];
        datagram[0] = ftId;
        datagram[1] = (byte) control;
        if (n > 0) {
            System.arraycopy(chunk, 0, datagram, 2, n);
        }
        return ofDatagram(ack, sessionId, datagram);
    }

    // ---- now playing (0x5001 NowPlayingUpdate) ----

    /** The playing item's artwork is transfer ftId. */
    public static PacketBuilder ofArtworkUpdate(byte ack, byte ftId) {
        HashMap item = new HashMap();
        // The item group holds the transfer id under 26, the same key buildItemAttributes uses,
        // and the message's one parameter is group 0.
        item.put(26, new Iap2ShortParam(ftId));
        return ofMessage(ack, 0x5001, 0, group(0, item));
    }

    public static PacketBuilder ofTitleUpdate(String title, byte ack) {
        HashMap item = new HashMap();
        // Same shape as the artwork update; a null title is sent as an empty string.
        item.put(1, new Iap2StringParam(title));
        return ofMessage(ack, 0x5001, 0, group(0, item));
    }

    /** The playback attributes the car asked for (keys of requested) from the now-playing record. */
    public static Iap2StructParam buildPlaybackAttributes(HashMap requested, NowPlayingInfo status) {
        HashMap params = new HashMap();
        // Each key is cast to Integer, so requested must be keyed by Integer; unknown keys are
        // skipped and the values in requested are ignored.
        for (Object key : requested.keySet()) {
            switch ((Integer) key) {
                case 0: params.put(0, new Iap2ShortParam(status.playbackStatus)); break;
                // Always 0 in four bytes, whatever status holds.
                case 1: params.put(1, new Iap2LongParam(0, 0)); break;
                case 2: params.put(2, new Iap2LongParam(0, status.queueIndex)); break;
                case 3: params.put(3, new Iap2LongParam(0, status.queueCount)); break;
                case 7: params.put(7, new Iap2StringParam(status.appName)); break;
                // Fixed at 100, not read from status.
                case 12: params.put(12, new Iap2IntParam(100)); break;
                case 16: params.put(16, new Iap2StringParam(status.appBundleId)); break;
                default: break;
            }
        }
        // Wrapped as group 1, while buildItemAttributes uses group 0.
        return group(1, params);
    }

    /** The media item attributes the car asked for; ftId names the artwork transfer (0: none). */
    public static Iap2StructParam buildItemAttributes(HashMap requested, NowPlayingInfo status, byte ftId) {
        HashMap params = new HashMap();
        for (Object key : requested.keySet()) {
            switch ((Integer) key) {
                case 1: params.put(1, new Iap2StringParam(status.title)); break;
                case 4: params.put(4, new Iap2LongParam(0, status.duration)); break;
                case 6: params.put(6, new Iap2StringParam(status.albumTitle)); break;
                case 12: params.put(12, new Iap2StringParam(status.artist)); break;
                // With ftId 0 the key is left out even when it was requested, so no artwork is
                // named.
                case 26: if (ftId != 0) params.put(26, new Iap2ShortParam(ftId)); break;
                default: break;
            }
        }
        return group(0, params);
    }

    // ---- calls and communications ----

    /** 0x4155 CallStateUpdate: remote id, display name, status, direction, call UUID (no call yet: empty, status 0). */
    public static PacketBuilder ofCallStateUpdate(byte ack, CallInfo call) {
        if (call == null) {
            // Empty strings and zeros, so the update still carries all five parameters.
            call = new CallInfo("", "", 0, 0, "");
        }
        HashMap params = new HashMap();
        params.put(0, new Iap2StringParam(call.number));
        params.put(1, new Iap2StringParam(call.name));
        params.put(2, new Iap2ShortParam(call.status));
        params.put(3, new Iap2ShortParam(call.direction));
        params.put(4, new Iap2StringParam(call.uuid));
        return ofMessage(ack, 0x4155, params);
    }

    /** 0x4158 CommunicationsUpdate: telephony supported and enabled, no call. */
    public static PacketBuilder ofCommunicationsUpdate(byte ack) {
        HashMap params = new HashMap();
        params.put(4, new Iap2BoolParam(true));
        params.put(5, new Iap2BoolParam(true));
        params.put(9, new Iap2ShortParam(0));
        return ofMessage(ack, 0x4158, params);
    }

    /** 0x4171 ListUpdate without lists (no recents or favourites). */
    public static PacketBuilder ofListUpdate(byte ack) {
        return ofMessage(ack, 0x4171, new HashMap());
    }

    // ---- media library ----

    static final String LIBRARY_ID = "1";

    /** 0x4C01 MediaLibraryInformation: one library, local (type 0) or radio (type 1) (unsure). */
    public static PacketBuilder ofMediaLibraryInfo(byte ack, boolean local) {
        HashMap library = new HashMap();
        library.put(0, new Iap2StringParam("Music"));
        library.put(1, new Iap2StringParam(LIBRARY_ID));
        library.put(2, new Iap2ShortParam(local ? 0 : 1));
        return ofMessage(ack, 0x4C01, 0, group(0, library));
    }

    /** 0x4C04 MediaLibraryUpdate for library: revision 1, fully sent. */
    public static PacketBuilder ofMediaLibraryUpdate(String library, byte ack) {
        HashMap params = new HashMap();
        params.put(0, new Iap2StringParam(library));
        params.put(1, new Iap2StringParam("1"));
        params.put(7, new Iap2ShortParam(100));
        return ofMessage(ack, 0x4C04, params);
    }

    // ---- Bluetooth ----

    /** 0x4E04 BluetoothConnectionUpdate for the component, no profile connected. */
    public static PacketBuilder ofBluetoothUpdate(byte ack, byte[] componentId) {
        return ofMessage(ack, 0x4E04, 0, new TlvBytes(componentId));
    }

    /** The answer to the car's Bluetooth component information: 0x4E09 DeviceInformationUpdate, the device name (unsure). */
    public static PacketBuilder ofDeviceInfoUpdate(byte ack) {
        return ofMessage(ack, 0x4E09, 0, new Iap2StringParam(Build.MODEL));
    }

    // ---- authentication ----

    public static PacketBuilder ofPing(byte ack) {
        return ofMessage(ack, 0xAA06, new HashMap());
    }

    /**
     * 0xAA02 RequestAuthenticationChallengeResponse: a random challenge, 32 bytes for an ECDSA
     * certificate, else 20.
     */
    public static PacketBuilder ofChallengeRequest(String sigAlg, byte ack) {
        // Locale.ROOT keeps the upper-casing the same under every default locale; a null sigAlg
        // gets 20 bytes.
        byte[] challenge = new byte[sigAlg != null && sigAlg.toUpperCase(Locale.ROOT).contains("ECDSA") ? 32 : 20];
        new SecureRandom().nextBytes(challenge);
        return ofMessage(ack, 0xAA02, 0, new TlvBytes(challenge));
    }

    // ---- device updates after authentication ----

    /** 0x4E0C DeviceUUIDUpdate. */
    public static PacketBuilder ofUuid(byte ack) {
        // A name-based UUID of manufacturer, model and serial, so one device reports the same UUID
        // on every run; getBytes uses the default charset.
        return ofMessage(ack, 0x4E0C, 0, new Iap2StringParam(UUID.nameUUIDFromBytes((Build.MANUFACTURER + Build.MODEL + Build.SERIAL).getBytes()).toString()));
    }

    /** 0x4E0D WirelessCarPlayUpdate: off (unsure). */
    public static PacketBuilder ofWirelessUpdateOff(byte ack) {
        return ofMessage(ack, 0x4E0D, 0, new Iap2ShortParam(0));
    }

    /** 0x4E0E DeviceTransportIdentifierNotification: the USB transport identifier (unsure). */
    public static PacketBuilder ofTransportId(byte ack) {
        // Sent under parameter id 1, unlike the other single-parameter updates here, which use 0.
        return ofMessage(ack, 0x4E0E, 1, new Iap2StringParam(Build.SERIAL));
    }

    /** 0x4E0A DeviceLanguageUpdate. */
    public static PacketBuilder ofLanguage(byte ack) {
        // Only the default locale's language code, such as "en", without the country.
        return ofMessage(ack, 0x4E0A, 0, new Iap2StringParam(Locale.getDefault().getLanguage()));
    }

    /** 0x5700, app launch, without an app (unsure). */
    public static PacketBuilder ofAppLaunch(byte ack) {
        return ofMessage(ack, 0x5700, new HashMap());
    }

    /** 0x4E0B DeviceTimeUpdate: seconds since 1970 and the time zone offset in minutes (unsure). */
    public static PacketBuilder ofTimeUpdate(byte ack) {
        HashMap params = new HashMap();
        long now = System.currentTimeMillis();
        // Kind 1 makes the value eight bytes.
        params.put(0, new Iap2LongParam(1, now / 1000));
        // getOffset(now) includes daylight saving at this moment, and dividing the milliseconds by
        // 60000 gives minutes. UTC+2 sends 120, and -300 goes out as FE D4.
        params.put(1, new Iap2IntParam(java.util.TimeZone.getDefault().getOffset(now) / 60000));
        return ofMessage(ack, 0x4E0B, params);
    }

    /** 0xA102 StopVehicleStatusUpdates, once a vehicle status arrived (unsure). */
    public static PacketBuilder ofStopVehicleStatus(byte ack) {
        return ofMessage(ack, 0xA102, new HashMap());
    }

    /** The answer to 0x5200 (route guidance): 0x5201 for the display component id it named (unsure). */
    public static PacketBuilder ofRouteGuidanceReply(byte ack, short value) {
        // The mask gives 0 to 65535, and the two bytes sent equal the short's own bytes: -1 goes
        // out as FF FF.
        return ofMessage(ack, 0x5201, 0, new Iap2IntParam(value & 0xFFFF));
    }
}
