/*
 * Runs a USB HID gadget link for a framed message protocol. A start event opens a native pipe and
 * starts two worker threads, while native code fills a shared direct buffer and hands each chunk
 * to onNativeDataIn, which queues a copy. parseIncoming reassembles those chunks into messages and
 * answers detect, sync, ack and numbered messages. Its replies pass through sendMessage, which
 * stamps session id and sequence, and sendFrame, which pads them into a sized HID report. A
 * disconnect event or a new start calls stopReader, which waits for both workers to clear their
 * active flags before releasing the pipe and buffers.
 */
package com.alvanor.lanberex.conn.system;

import android.content.Context;

import androidx.annotation.Keep;

import app.model.HidIapStartEvent;
import app.model.UsbDisconnectedEvent;

import app.util.AppUtils;

import com.alvanor.lanberex.MainApplication;

import app.iap.PacketBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import app.iap.params.Iap2IntParam;
import app.iap.params.Iap2BoolParam;
import app.iap.params.Iap2LongParam;
import app.iap.params.Iap2ShortParam;
import app.iap.params.Iap2StringParam;
import app.iap.params.Iap2StructParam;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

import app.jalbevia.HidgLoopTask;

/**
 * Holds link state shared by the event handlers, the native read loop and the worker threads;
 * session fields such as sequence and supportedMessageIds are reset or rebuilt by incoming sync
 * and 0x1D01 messages, not by stopReader.
 */
public class HidgReader {
    /**
     * Last sequence number used. sendMessage pre-increments it for each message, the sync reply
     * sets it to 0xED (0xEC plus one), and plain acks reuse it without incrementing; being a byte,
     * it wraps after 0xFF.
     */
    public byte sequence = 0;
    /**
     * Set once the peer acknowledges the sync reply, so message 0x1D00 goes out at most once per
     * sync; each sync clears it.
     */
    public boolean announced = false;
    /**
     * Sequence number placed in the sync reply; an ack-only frame whose ack byte equals it
     * confirms the sync.
     */
    public byte synAckSeq = 0;
    /**
     * Taken from index 21 of the sync frame and written into index 7 of every message sendMessage
     * sends.
     */
    public byte controlSessionId = 0;
    /**
     * Ids listed by the peer under key 7 of message 0x1D01, stored as Integers built from
     * big-endian byte pairs; sendMessage drops any message whose id is neither here nor on its
     * exempt list.
     */
    public final ArrayList supportedMessageIds = new ArrayList();

    public final Context context;

    /**
     * True from a successful start until stopReader; compareAndSet on it keeps start and stop from
     * each running twice, and onNativeDataIn ignores data while it is false.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Bytes received but not yet consumed as a complete message; parseIncoming appends each chunk,
     * keeps partial messages for the next call, and sets it to null on garbage or once everything
     * is consumed.
     */
    public byte[] pendingBytes = null;
    /**
     * Descriptors from openNativePipe; null means no session, and stopReader passes element 1 to
     * stopHidgSelectLoop before closing them.
     */
    public int[] pipeFds = null;
    /**
     * Direct buffer shared with native code; onNativeDataIn reads incoming bytes from index 1 on,
     * and stopReader writes a zero at index 0 before stopping the native loop.
     */
    public final ByteBuffer readBuffer = ByteBuffer.allocateDirect(4096);
    /**
     * Holds at most 20 received chunks; when it is full, add in onNativeDataIn throws and that
     * chunk is dropped.
     */
    public final ArrayBlockingQueue<byte[]> inputQueue = new ArrayBlockingQueue(20, false);
    /**
     * Flags that stopReader polls; shared resources are released only after both are false.
     */
    public final AtomicBoolean readerActive = new AtomicBoolean(false);
    public final AtomicBoolean writerActive = new AtomicBoolean(false);
    /**
     * sendFrame writes reports here and skips writing while it is null; stopReader closes it and
     * then sets it to null.
     */
    public FileOutputStream outputStream = null;


    public HidgReader(Context context) {
        this.context = context;

        // Once registered, both subscriber methods can fire right after construction, on
        // background threads because both use ASYNC mode.
        MainApplication.eventBus.register(this);
    }

    private native int[] openNativePipe();

    public native void stopHidgSelectLoop(int pipe);

    private native void closeNativePipe(int[] pipes);

    private native void nativeReadLoop(ByteBuffer buffer, int size, int[] pipes);

    public static void runReadLoop(HidgReader reader, ByteBuffer buffer, int[] pipes) {
        // Passes 4096 as the size, matching readBuffer's capacity.
        reader.nativeReadLoop(buffer, 4096, pipes);
    }

    // 当收到 HidIapStartEvent，代表可以开始实现 HID 通讯
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onHidStartNotify(HidIapStartEvent event) {
        AppUtils.logDebug(HidgReader.class.getSimpleName(), "HidStartNotify IN");
        // Any running session is stopped first so a repeated start event restarts the link;
        // stopReader is synchronized on this object, so it cannot overlap the block below.
        stopReader();

        synchronized (this) {
            // If another start won the race after the stop, this call returns without opening a
            // second pipe.
            if (!running.compareAndSet(false, true)) {
                return;
            }
            pipeFds = openNativePipe();
            if (pipeFds == null) { // pipe 开启失败
                running.set(false);
                return;
            }

            AppUtils.logDebug(HidgReader.class.getSimpleName(), "Hidg Start");
            // An empty chunk is queued before the workers start; if it reaches parseIncoming, a
            // zero length appends nothing and only re-scans pendingBytes.
            inputQueue.offer(new byte[0]);
            // The worker tasks get modes 0 and 1; both start inside the lock after pipeFds is set,
            // so they see the open pipe.
            Thread readerThread = new Thread(new HidgLoopTask(this, 0));
            Thread writerThread = new Thread(new HidgLoopTask(this, 1));
            readerThread.start();
            writerThread.start();
        }
    }

    // 当收到 UsbDisconnectedEvent，代表 USB 掉线
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUsbStateDisconnected(UsbDisconnectedEvent event) {
        AppUtils.logDebug(HidgReader.class.getSimpleName(), "UsbStateDisconnected IN");
        // If no session is running, stopReader's compareAndSet fails and it returns at once, so
        // repeated disconnects are harmless.
        stopReader();
    }

    @Keep
    public void onNativeDataIn(int length) {
        // Copies length bytes from readBuffer, starting at index 1, into a fresh array for the
        // queue, so the shared buffer can be overwritten by the next read.
        ByteBuffer buffer = readBuffer;
        if (!running.get()) {
            return;
        }

        // A negative length or one past the buffer's end throws inside this try and is logged the
        // same way as a full queue.
        try {
            byte[] data = new byte[length];
            buffer.position(1);
            buffer.get(data, 0, length);
            inputQueue.add(data);
        } catch (Throwable e) {
            AppUtils.logTrace(HidgReader.class.getSimpleName(), "msgBlobList full");
        }
    }

    /**
     * Picks the smallest of twelve report sizes that fits the packet and writes one report: byte 0
     * is the report id, the packet follows, and the rest is zero-filled. Example: a 7-byte packet
     * exceeds 5 but fits 9, so report 0x02 is used and 10 bytes are written, the last two zero.
     * Packets over 767 bytes match no size and are dropped after a trace log.
     */
    public final void sendFrame(byte[] packet) {
        byte reportId = 0;
        int maxPayload = 0;
        if (packet.length <= 5) {
            reportId = 0x01;
            maxPayload = 5;
        } else if (packet.length <= 9) {
            reportId = 0x02;
            maxPayload = 9;
        } else if (packet.length <= 13) {
            reportId = 0x03;
            maxPayload = 13;
        } else if (packet.length <= 17) {
            reportId = 0x04;
            maxPayload = 17;
        } else if (packet.length <= 25) {
            reportId = 0x05;
            maxPayload = 25;
        } else if (packet.length <= 49) {
            reportId = 0x06;
            maxPayload = 49;
        } else if (packet.length <= 95) {
            reportId = 0x07;
            maxPayload = 95;
        } else if (packet.length <= 193) {
            reportId = 0x08;
            maxPayload = 193;
        } else if (packet.length <= 257) {
            reportId = 0x09;
            maxPayload = 257;
        } else if (packet.length <= 385) {
            reportId = 0x0A;
            maxPayload = 385;
        } else if (packet.length <= 513) {
            reportId = 0x0B;
            maxPayload = 513;
        } else if (packet.length <= 767) {
            reportId = 0x0C;
            maxPayload = 767;
        }

        if (reportId == 0) {
            AppUtils.logTrace(HidgReader.class.getSimpleName(), "");
            return;
        }

        // Allocating maxPayload plus one bytes keeps the id byte from reducing the packet's room.
        byte[] data = new byte[maxPayload + 1];
        data[0] = reportId;
        System.arraycopy(packet, 0, data, 1, packet.length);
        FileOutputStream outputStream = this.outputStream;

        if (outputStream != null) {
            try {
                // IOException is ignored, so a failed write loses the report without telling the
                // caller.
                outputStream.write(data, 0, data.length);
            } catch (IOException exception) {
                // write errors are ignored
            }
        }
    }

    public final synchronized void stopReader() {
        // success doubles as a retry flag: a failed close or an interrupted sleep sets it false,
        // and the loop just clears it and checks again.
        boolean success = true;
        if (!running.compareAndSet(true, false)) { // 如果 running 是 true，就修改成 false
            return;
        }

        ByteBuffer buffer = readBuffer;
        // A zero goes into index 0 of the shared read buffer before the native loop is told to
        // stop through the second pipe descriptor.
        buffer.position(0);
        buffer.put((byte) 0); // 0 字节
        stopHidgSelectLoop(pipeFds[1]);

        if (outputStream != null) {
            // After this close, a sendFrame from a worker throws on write and is ignored, until
            // the reference is cleared below.
            try {
                outputStream.close();
            } catch (IOException exception) {
                success = false;
            }
        }

        // wait until the reader and writer threads have finished
        while (true) {
            if (!success) {
                success = true;
                continue;
            }

            // Resources are freed only once both workers report inactive, so neither thread
            // touches the pipe, queue or pending bytes after release; the wait has no timeout.
            if (!readerActive.get() && !writerActive.get()) {
                outputStream = null;
                pendingBytes = null;
                inputQueue.clear();
                closeNativePipe(pipeFds); // 关闭 Pipe
                pipeFds = null;

                AppUtils.logDebug(HidgReader.class.getSimpleName(), "Hidg Stop");
                return;
            }

            try {
                // Polls every millisecond; an interrupt does not end the wait, it only takes the
                // retry path.
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                success = false;
            }
        }
    }

    /**
     * Maps a report id to the payload size that follows it. Ids 0x01 to 0x0C match the sizes
     * sendFrame uses, ids 0x0D to 0x15 repeat the smaller sizes with 0x15 giving 255, and any
     * other id gives 0.
     */
    public static int payloadLength(byte reportId) {
        switch (reportId) {
            case 0x01: return 5;
            case 0x02: return 9;
            case 0x03: return 13;
            case 0x04: return 17;
            case 0x05: return 25;
            case 0x06: return 49;
            case 0x07: return 95;
            case 0x08: return 193;
            case 0x09: return 257;
            case 0x0A: return 385;
            case 0x0B: return 513;
            case 0x0C: return 767;

            case 0x0D: return 5;
            case 0x0E: return 9;
            case 0x0F: return 13;
            case 0x10: return 17;
            case 0x11: return 25;
            case 0x12: return 49;
            case 0x13: return 95;
            case 0x14: return 193;
            case 0x15: return 255;
            default: return 0;
        }
    }

    /**
     * Appends a chunk to pendingBytes and tries to extract one complete message; incomplete input
     * returns with the bytes kept, so later calls resume. A found message is rebuilt as a frame
     * with zero bytes at indices 0 and 1 and the message from its 0xFF marker at index 2 on, then
     * dispatched on its header or message id. At most one message is handled per call.
     */
    public static void parseIncoming(HidgReader reader, byte[] data, int length) {
        if (length > 0) {
            byte[] pending = reader.pendingBytes;
            int pendingLength = pending != null ? pending.length : 0;
            byte[] newData = new byte[pendingLength + length];
            if (pendingLength > 0) {
                System.arraycopy(pending, 0, newData, 0, pendingLength);
            }
            System.arraycopy(data, 0, newData, pendingLength, length);
            reader.pendingBytes = newData;
        }
        byte[] pending = reader.pendingBytes;
        // Fewer than six buffered bytes are not enough to scan, so the call waits for more.
        if (pending == null || pending.length < 6) {
            return;
        }
        // find the start of a message
        int sync = -1;
        // A start is a byte with bit 0 clear, then 0xFF, then 0x55 or 0x5A. sync is the byte
        // before it, read as the report id, so pendingBytes[sync+1] is the flag byte and
        // pendingBytes[sync+2] is 0xFF. Example: bytes 02 00 FF 5A match at i = 1, giving sync =
        // 0.
        for (int i = 1; i + 2 < pending.length; i++) {
            if ((pending[i] & 0x01) != 0 || pending[i+1] != (byte)0xFF) {
                continue;
            }
            byte startByte = pending[i+2];
            if (startByte == 0x55 || startByte == 0x5A) {
                sync = i  - 1;
                break;
            }
        }
        // With no start anywhere, everything buffered is discarded.
        if (sync == -1) {
            // GARBAGE
            AppUtils.logDebug(HidgReader.class.getSimpleName(), "Found invalid iAp2Data:" + app.util3.AppUtils.toHexDump(reader.pendingBytes));
            reader.pendingBytes = null;
            return;
        }
        // skip the segments that are followed by more segments
        int i = sync + 1;
        int payloadLen = payloadLength(reader.pendingBytes[sync]);
        int segmentCount = 1;
        int dataLength = 0;
        while (((reader.pendingBytes[i] >> 1) & 0x01) != 0) {
            segmentCount++;
            i += payloadLen;
            i++;

            if (i >= reader.pendingBytes.length) {
                return;
            }
            payloadLen = payloadLength(reader.pendingBytes[i - 1]);
        }
        // Once at least nine bytes follow the report id and flag byte, computeChecksum over the
        // header from the 0xFF marker must equal the byte at sync+10, or the whole buffer is
        // dropped.
        if (reader.pendingBytes.length - (sync + 2) >= 9) {
            byte checksum = app.util3.AppUtils.computeChecksum(reader.pendingBytes, sync + 2, sync + 11 - (sync + 2) - 1);
            if (reader.pendingBytes[sync + 10] != checksum) {
                AppUtils.logDebug(HidgReader.class.getSimpleName(), "Found invalid Iap Message, checksum failed" + app.util3.AppUtils.toHexDump(reader.pendingBytes));
                reader.pendingBytes = null;
                return;
            }
        }
        // A 0x55 start byte gives a fixed six-byte message; otherwise sync+4 and sync+5 hold a
        // big-endian length, e.g. 00 1A gives 26.
        if (reader.pendingBytes[sync + 3] == (byte)0x55) {
            dataLength = 6;
        } else {
            if (reader.pendingBytes.length < sync + 6) {
                return;
            }
            dataLength = (((int) (reader.pendingBytes[sync + 4] & 0xFF)) << 8) | (reader.pendingBytes[sync + 5] & 0xFF);
        }

        // Each segment adds a report id and a flag byte, so the buffer must hold dataLength plus
        // two bytes per segment after sync before copying; otherwise it waits.
        if (reader.pendingBytes.length - sync - (segmentCount * 2) < dataLength) {
            return;
        }
        // collect the payload of all segments
        byte[] payload = new byte[dataLength];
        int payloadOffset = 0;
        int payloadTrailing;
        // Each segment's payload is copied from just past its report id and flag byte; the last
        // segment takes whatever length remains, and sync moves past each payload and its two
        // leading bytes. A length outside the remaining message or the buffer drops everything
        // buffered.
        for (int idx = 0; idx < segmentCount; idx++) {
            if (idx == segmentCount - 1) {
                payloadTrailing = (dataLength - payloadOffset);
            } else {
                int payloadLenSegment = payloadLength(reader.pendingBytes[sync]);
                payloadTrailing = payloadLenSegment - 1;
            }
            if (payloadTrailing < 0 || payloadTrailing > dataLength - payloadOffset
                    || sync + 2 + payloadTrailing > reader.pendingBytes.length) {
                AppUtils.logDebug(HidgReader.class.getSimpleName(), "Found invalid Iap Message, bad segment length" + app.util3.AppUtils.toHexDump(reader.pendingBytes));
                reader.pendingBytes = null;
                return;
            }
            System.arraycopy(reader.pendingBytes, sync + 2, payload, payloadOffset, payloadTrailing);
            payloadOffset += payloadTrailing;
            sync += (payloadTrailing + 2);
        }
        // Bytes after the consumed message stay buffered for the next call; any bytes before the
        // start are dropped with it.
        int pendingLen = reader.pendingBytes.length;
        if (sync == pendingLen) {
            reader.pendingBytes = null;
        } else {
            pendingLen = reader.pendingBytes.length - sync;
            byte[] remaining = new byte[pendingLen];
            System.arraycopy(reader.pendingBytes, sync, remaining, 0, pendingLen);
            reader.pendingBytes = remaining;
        }
        byte[] frame = new byte[payload.length + 2];
        frame[1] = 0;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        if ((frame[1] & 0x01) != 0) {
            return;
        }
        // doControl
        if (frame.length >= 8 && frame[4] == 0x02 && frame[5] == 0x00 && frame[6] == (byte)0xEE && frame[7] == 0x10) {
            AppUtils.logDebug(HidgReader.class.getSimpleName(), "DETECT IN");
            reader.sendFrame(new byte[]{0x00, (byte) 0xFF, 0x55, 0x02, 0x00, (byte) 0xEE, 0x10});
            return;
        }
        // A set bit 7 in frame[6] marks a sync frame: sequence restarts at 0xEC, the length at
        // frame[4..5] must be from 13 up to 0x30, and the frame must reach index 21, where the
        // session id is read.
        if (frame[1] == 0x00 && frame.length > 10 && (frame[6] & 0x80) > 0) {
            reader.sequence = (byte)0xEC;
            reader.announced = false;
            int syncLength = (((int) (frame[4] & 0xFF)) << 8) | (frame[5] & 0xFF);
            if (syncLength > 0x30) {
                AppUtils.logTrace(HidgReader.class.getSimpleName(), "sync message too long");
                return;
            }
            if (syncLength < 13 || frame.length < syncLength + 2 || frame.length <= 21) {
                AppUtils.logTrace(HidgReader.class.getSimpleName(), "sync message too short");
                return;
            }
            reader.controlSessionId = frame[21];
            // The reply copies syncLength+1 bytes from frame[1], so synAck[n] equals frame[n+1]
            // and synAck[0] is the leading zero; its header then gets control byte 0xC0, sequence
            // 0xED, the peer's sequence as ack, and a header checksum at index 9.
            byte[] synAck = new byte[syncLength + 1];
            System.arraycopy(frame, 1, synAck, 0, synAck.length);
            synAck[5] = (byte) 0xC0;
            synAck[6] = (byte) (reader.sequence + 1);
            reader.sequence = synAck[6];
            reader.synAckSeq = synAck[6];
            synAck[7] = frame[7];
            synAck[8] = (byte) 0;
            synAck[9] = app.util3.AppUtils.computeChecksum(synAck, 1, 8);
            // Bytes 10 to 13 of the echoed body are overwritten, then a body checksum fills the
            // last index. Example: syncLength 26 makes a 27-byte reply, which sendFrame sends as
            // report 0x06 (over 25, within 49).
            synAck[10] = 1;
            synAck[11] = (byte) 0x7F;
            synAck[12] = (byte) 0xFF;
            synAck[13] = (byte) 0xFF;
            synAck[syncLength] = app.util3.AppUtils.computeChecksum(synAck, 10, syncLength - 10);
            AppUtils.logDebug(HidgReader.class.getSimpleName(), "SYNC IN");
            reader.sendFrame(synAck);
            return;
        }
        // A length of 9 in frame[4..5] marks an ack-only frame; only the first one that
        // acknowledges the sync reply triggers 0x1D00, which sendMessage lets through before any
        // ids are known.
        if (frame.length >= 11 && frame[1] == 0x00 && frame[4] == 0x00 && frame[5] == 0x09) {
            byte receivedSeq = frame[7];
            byte ackSeq = frame[8];
            if (ackSeq == reader.synAckSeq) {
                if (!reader.announced) {
                    reader.announced = true;
                    PacketBuilder pkt = new PacketBuilder();
                    pkt.ackSeq = receivedSeq;
                    pkt.setMessageId(0x1D00);
                    reader.sendMessage(pkt);
                }
            }
            return;
        }

        // Frames of 11 bytes or fewer carry no message body.
        if (frame.length <= 11) {
            return;
        }

        int msgId = 0;
        // The message id is big-endian at frame[15..16]; shorter frames keep id 0 and fall to the
        // default branch.
        if (frame.length >= 17) {
            msgId = ( (((int)(frame[15] & 0xFF))<<8) | (frame[16] & 0xFF));
        }

        AppUtils.logDebug(HidgReader.class.getSimpleName(), String.format("", msgId & 0xFFFF));
        byte receivedSeq = frame[7];
        switch (msgId & 0xFFFF) {
            case 0x1D01:
                // The id list is rebuilt from key 7 two bytes at a time, ignoring an odd trailing
                // byte. 0x1D02 is sent next, then ofPing if the peer listed 0xAA06, else 0xAA00. A
                // null from parseParams makes param.get throw, which is caught and logged, so no
                // reply is sent.
                reader.supportedMessageIds.clear();
                HashMap param;
                PacketBuilder pkt;
                try {
                    param = parseParams(frame);
                    byte[] acceptedIds = (byte[]) param.get(7);
                    if (acceptedIds != null) {
                        for (int pos = 0; pos < acceptedIds.length - 1; pos += 2) {
                            reader.supportedMessageIds.add((((int)(acceptedIds[pos] & 0xFF)) << 8) | (acceptedIds[pos+1] & 0xFF));
                        }
                    }
                    pkt = new PacketBuilder();
                    pkt.ackSeq = receivedSeq;
                    pkt.setMessageId(0x1D02);
                    reader.sendMessage(pkt);
                    if (reader.supportedMessageIds.contains(0xAA06)) {
                        reader.sendMessage(PacketBuilder.ofPing(receivedSeq));
                    } else {
                        pkt = new PacketBuilder();
                        pkt.ackSeq = receivedSeq;
                        pkt.setMessageId(0xAA00);
                        reader.sendMessage(pkt);
                    }
                } catch (Throwable e) {
                    AppUtils.logError(e, HidgReader.class.getSimpleName());
                }
                break;
            case 0xAA01:
                // Certificate bytes under key 0 are written to accessory_x509 in the cache
                // directory and parsed back as X.509 to read the signature algorithm name; a
                // missing key, null params or a parse failure leaves sigAlg null, and
                // ofChallengeRequest is sent either way.
                param = parseParams(frame);
                String sigAlg = null;
                if (param != null) {
                    try {
                        byte[] certData = (byte[]) param.get(0);
                        if (certData != null) {
                            String fileName = new File(reader.context.getCacheDir(), "accessory_x509").getAbsolutePath();
                            app.util3.AppUtils.writeBytesFile(fileName, certData);
                            FileInputStream certStream = null;

                            try {
                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                certStream = new FileInputStream(fileName);
                                X509Certificate cert = (X509Certificate) cf.generateCertificate(certStream);
                                sigAlg = cert.getSigAlgName();
                            } catch (CertificateException e) {
                                sigAlg = null;
                            } finally {
                                if (certStream != null) {
                                    certStream.close();
                                }
                            }
                        }
                    } catch (Throwable e) {
                        AppUtils.logThrowable(HidgReader.class.getSimpleName(), e);
                    }
                }

                reader.sendMessage(PacketBuilder.ofChallengeRequest(sigAlg, receivedSeq));
                break;
            case 0xAA03:
                // Replies go out in this order; sendMessage silently skips ids that are neither
                // exempt nor listed by the peer, so 0x5702 goes out only if the peer listed it.
                pkt = new PacketBuilder();
                pkt.ackSeq = receivedSeq;
                pkt.setMessageId(0xAA05);
                reader.sendMessage(pkt);
                reader.sendMessage(PacketBuilder.ofUuid(receivedSeq));
                pkt = new PacketBuilder();
                pkt.ackSeq = receivedSeq;
                pkt.setMessageId(0x5702);
                reader.sendMessage(pkt);
                reader.sendMessage(PacketBuilder.ofTransportId(receivedSeq));
                reader.sendMessage(PacketBuilder.ofLanguage(receivedSeq));
                reader.sendMessage(PacketBuilder.ofAppLaunch(receivedSeq));
                reader.sendMessage(PacketBuilder.ofTimeUpdate(receivedSeq));
                break;
            case 0x4156:
            case 0x4159:
            case 0x4C02:
            case 0x4C05:
            case 0x4E05:
            case 0x5002:
            case 0x5703:
            case 0x6800:
            case 0x6802:
            case 0x6803:
            case 0xAE02:
            case 0xEA02:
                // These ids get a bare 10-byte ack: length 9, control 0x40, the current sequence
                // without incrementing, the peer's sequence as ack and a checksum at index 9;
                // sendFrame sends it as report 0x03.
                byte[] ackFrame = new byte[]{0x00, (byte) 0xFF, 0x5A, 0x00, 0x09, 0x40, 0x00, 0x00, 0x00, 0x00};
                ackFrame[6] = reader.sequence;
                ackFrame[7] = receivedSeq;
                ackFrame[9] = app.util3.AppUtils.computeChecksum(ackFrame, 1, 8);
                reader.sendFrame(ackFrame);
                break;
            case 0x4C00:
                reader.sendMessage(PacketBuilder.ofMediaLibraryInfo(receivedSeq, false));
                break;
            case 0x4C03:
                // The string under key 0 is echoed in three 0x4C04 messages, each encoded by
                // encodeEntries and given a length of the encoded size plus 16.
                param = parseParams(frame);
                if (param == null) {
                    break;
                }
                String identifier = Iap2StringParam.decode((byte[]) param.get(0));
                pkt = new PacketBuilder();
                pkt.ackSeq = receivedSeq;
                HashMap fields = new HashMap();
                fields.put(0, new Iap2StringParam(identifier));
                fields.put(8, new Iap2BoolParam(false));
                byte[] encoded = app.util3.AppUtils.encodeEntries(fields);
                pkt.setMessage(encoded, 0x4C04, encoded.length + 16);
                reader.sendMessage(pkt);

                pkt = new PacketBuilder();
                pkt.ackSeq = receivedSeq;
                fields = new HashMap();
                fields.put(0, new Iap2StringParam(identifier));
                fields.put(9, new Iap2BoolParam(true));
                encoded = app.util3.AppUtils.encodeEntries(fields);
                pkt.setMessage(encoded, 0x4C04, encoded.length + 16);
                reader.sendMessage(pkt);

                pkt = new PacketBuilder();
                pkt.ackSeq = receivedSeq;
                fields = new HashMap();
                fields.put(0, new Iap2StringParam(identifier));
                fields.put(1, new Iap2StringParam("1"));
                fields.put(7, new Iap2ShortParam((short) 100));
                encoded = app.util3.AppUtils.encodeEntries(fields);
                pkt.setMessage(encoded, 0x4C04, encoded.length + 16);
                reader.sendMessage(pkt);
                break;
            case 0x4E01:
                reader.sendMessage(PacketBuilder.ofWirelessUpdateOff(receivedSeq));
                break;
            case 0x4E03:
                param = parseParams(frame);
                byte[] componentId = param != null ? (byte[]) param.get(0) : null;
                // A missing or empty key 0 ends handling with only a trace log.
                if (componentId == null || componentId.length < 1) {
                    AppUtils.logTrace(HidgReader.class.getSimpleName(), "bluetoothTransportComponentIdentifier is NULL");
                    return;
                }

                reader.sendMessage(PacketBuilder.ofBluetoothUpdate(receivedSeq, componentId));
                break;
            case 0x5000:
                // Two 0x5001 messages are sent, each with a struct under key 0; the second carries
                // a full set of zero, false or empty attributes plus the two empty strings of the
                // first.
                pkt = new PacketBuilder();
                pkt.ackSeq = receivedSeq;
                HashMap params = new HashMap();
                Iap2StructParam structParam = new Iap2StructParam(1);
                HashMap attributes = new HashMap();
                attributes.put(7, new Iap2StringParam(""));
                attributes.put(0x10, new Iap2StringParam(""));
                structParam.setParams(attributes);
                params.put(0, structParam);

                byte[] out = app.util3.AppUtils.encodeEntries(params);
                pkt.setMessage(out, 0x5001, out.length + 16);
                reader.sendMessage(pkt);

                structParam = new Iap2StructParam(1);
                attributes = new HashMap();
                attributes.put(0, new Iap2ShortParam((short) 0));
                attributes.put(1, new Iap2LongParam(0, 0L));
                attributes.put(2, new Iap2LongParam(0, 0L));
                attributes.put(3, new Iap2LongParam(0, 0L));
                attributes.put(4, new Iap2LongParam(0, 0L));
                attributes.put(5, new Iap2ShortParam((short) 0));
                attributes.put(6, new Iap2ShortParam((short) 0));
                attributes.put(8, new Iap2StringParam(""));
                attributes.put(9, new Iap2BoolParam(false));
                attributes.put(10, new Iap2StringParam(""));
                attributes.put(11, new Iap2LongParam(1, 0L));
                attributes.put(12, new Iap2IntParam(0));
                attributes.put(13, new Iap2BoolParam(true));
                attributes.put(14, new Iap2BoolParam(false));
                attributes.put(7, new Iap2StringParam(""));
                attributes.put(0x10, new Iap2StringParam(""));
                structParam.setParams(attributes);
                params = new HashMap();
                params.put(0, structParam);

                pkt = new PacketBuilder();
                pkt.ackSeq = receivedSeq;
                out = app.util3.AppUtils.encodeEntries(params);
                pkt.setMessage(out, 0x5001, out.length + 16);
                reader.sendMessage(pkt);
                break;
            case 0xAE00:
                // The message is copied from frame[2] for dataLength bytes, so offset 15 here is
                // frame index 17, the start parseParams uses; an empty result sends nothing.
                byte[] message = new byte[dataLength];
                System.arraycopy(frame, 2, message, 0, message.length);
                byte[] messageCopy = new byte[message.length];
                System.arraycopy(message, 0, messageCopy, 0, messageCopy.length);
                params = null;
                if (messageCopy.length - 16 > 0) {
                    params = app.util3.AppUtils.parseMessageMap(messageCopy, 15, messageCopy.length - 16);
                }

                pkt = null;
                if (params == null || params.entrySet().size() < 1) {
                    break;
                }

                Set<Integer> keys = params.keySet();
                Iterator keyIterator = keys.iterator();
                params = new HashMap();
                // Keys 0, 1, 2, 4, 5 and 6 are each answered with a fixed value and others are
                // left out; the reply id 44545 is 0xAE01.
                while (keyIterator.hasNext()) {
                    int key = (Integer) keyIterator.next();
                    switch (key) {
                        case 0:
                            params.put(0, new Iap2IntParam(2100));
                            break;
                        case 1:
                            params.put(1, new Iap2BoolParam(true));
                            break;
                        case 2:
                            params.put(2, new Iap2ShortParam((short) 2));
                            break;
                        case 4:
                            params.put(4, new Iap2BoolParam(true));
                            break;
                        case 5:
                            params.put(5, new Iap2ShortParam((short) 1));
                            break;
                        case 6:
                            params.put(6, new Iap2IntParam(90));
                            break;
                        default:
                            break;
                    }
                }
                pkt = new PacketBuilder();
                pkt.ackSeq = receivedSeq;
                out = app.util3.AppUtils.encodeEntries(params);
                pkt.setMessage(out, 44545, out.length + 16);

                if (pkt != null) {
                    reader.sendMessage(pkt);
                }
                break;
            case 0xAE03:
                // Same bare ack as the grouped ids above.
                ackFrame = new byte[]{0x00, (byte) 0xFF, 0x5A, 0x00, 0x09, 0x40, 0x00, 0x00, 0x00, 0x00};
                ackFrame[6] = reader.sequence;
                ackFrame[7] = receivedSeq;
                ackFrame[9] = app.util3.AppUtils.computeChecksum(ackFrame, 1, 8);
                reader.sendFrame(ackFrame);
                break;
            default:
                // Unhandled ids return after a warning, with no ack.
                AppUtils.logWarn(HidgReader.class.getSimpleName(), String.format("", msgId >> 8, msgId & 0xFF));
                return;
        }
    }

    public static HashMap parseParams(byte[] data) {
        try {
            // Parses from index 17 for the big-endian length at data[4..5] minus 16; any
            // exception, such as a short array, yields null, so callers must check.
            int msgLen = (((int)(data[4] & 0xFF)) << 8) | (data[5] & 0xFF);
            return app.util3.AppUtils.parseMessageMap(data, 17, msgLen - 16);
        } catch (Throwable e) {
            return null;
        }
    }

    public final void sendMessage(PacketBuilder pkt) {
        // Ids 0x1D00, 0x1D02, 0xAA00, 0xAA02, 0xAA04 and 0xAA05 are sent without checking; any
        // other id must be in supportedMessageIds.
        switch (pkt.getMessageId()) {
            case 0x1D00:
            case 0x1D02:
            case 0xAA00:
            case 0xAA02:
            case 0xAA04:
            case 0xAA05:
                break;
            default:
                if (!this.supportedMessageIds.contains(pkt.getMessageId())) {
                    return;
                }
        }
        // Session id and a pre-incremented sequence are written before PacketBuilder.checksum
        // fills index 8.
        pkt.data[7] = controlSessionId;
        pkt.data[5] = ++sequence;

        pkt.data[8] = PacketBuilder.checksum(pkt.data, 8, 0);

        // A leading zero is prepended at the flag-byte position that parseIncoming reads after the
        // report id on input; sendFrame then adds the report id.
        byte[] ackFrame = new byte[pkt.data.length + 1];
        System.arraycopy(pkt.data, 0, ackFrame, 1, pkt.data.length);
        sendFrame(ackFrame);
    }
}
