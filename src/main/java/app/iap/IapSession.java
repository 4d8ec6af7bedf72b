/*
 * Runs one side of a framed, sequence-numbered accessory protocol, with handlePacket sorting each
 * incoming frame and replying through sendPacket or sendUrgentPacket, which only place packets on
 * outgoingQueue. handlePacket tests, in this order, the link detect frame, the sync frame, a
 * resend request, a bare ack, a file-transfer control frame, and last the 16-bit message id.
 * Event-bus subscribers for calls, now-playing state, init results and artwork add to the same
 * queue, and every reply carries lastReceivedSeq as its ack. Artwork requests wait in
 * pendingRequests until consumePending gives each one a transfer id and stores its bytes in
 * pendingData. sendChunked then splits those bytes using the maxPacketLength learned from the sync
 * frame. The counters sendSeq and lastTransferId are changed under the session's own lock, and
 * pendingRequests and sentMessages are each guarded by their own monitor.
 */
package app.iap;

import android.os.BatteryManager;
import android.os.SystemClock;

import app.zenmeren.BaseSession;
import app.di.ComponentGraph;
import app.iap.params.Iap2BoolParam;
import app.iap.params.Iap2IntParam;
import app.iap.params.Iap2LongParam;
import app.iap.params.Iap2ShortParam;
import app.iap.params.Iap2StringParam;
import app.iap.params.Iap2StructParam;
import app.iap.params.TlvBytes;
import app.iap.params.TlvEmpty;
import app.model.ByteSlice;
import app.model.EventReset;
import app.pc.NowPlayingInfo;
import app.pc.DeviceInfo;
import app.rx.IntCallback;
import app.util.AppUtils;
import app.ui.FlagHolder;
import quarenia.AudioSender;

import com.alvanor.lanberex.LocalConfig;
import com.alvanor.lanberex.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Leaves resendPacket abstract, so a subclass supplies the way a stored packet is put back on the
 * wire while a resend request is handled.
 */
public abstract class IapSession extends BaseSession {
    /**
     * doStart clears this and the detect branch of handlePacket sets it, while the 15-second timer
     * started in doStart runs alongside.
     */
    public boolean initDataReceived;
    /**
     * Cleared each time a detect frame restarts the handshake, and set only by onAuthSucceeded.
     */
    public boolean authSucceeded;
    /**
     * Outgoing sequence counter, incremented under synchronized(this) and wrapping as a byte. A
     * detect frame sets it to -106, so the sync reply that follows is numbered -105.
     */
    public byte sendSeq;
    /**
     * Time of doStart in elapsedRealtime milliseconds, used to log a warning when the detect frame
     * takes more than 5000 ms to arrive.
     */
    public long initStartTime;

    /**
     * Time the detect frame arrived, used by onAuthSucceeded for the same 5000 ms warning.
     */
    public long authStartTime;

    /**
     * Starts at 127, so the first increment wraps to -128. Whenever an increment reaches 0 it is
     * replaced by -128, which means the ids handed out run -128, -127, ..., -1 and then start
     * again at -128.
     */
    public byte lastTransferId;
    /**
     * Sequence byte of the latest ordinary frame, read by subscriber threads as the ack for their
     * own packets, hence volatile.
     */
    public volatile byte lastReceivedSeq;
    /**
     * Set only when the sync frame lists a session of type 1; the artwork and file-control paths
     * are skipped until then.
     */
    public boolean hasFileTransferSession;
    /**
     * The two defaults differ, so before a sync frame arrives the control and file-transfer ids
     * cannot be equal to each other.
     */
    public byte controlSessionId;
    public byte fileTransferSessionId;
    /**
     * Sequence number given to the sync reply. The first ack that echoes it in byte 6 triggers
     * message 0x1d00.
     */
    public byte lastSentSeq;
    /**
     * Makes message 0x1d00 go out at most once per session object, since nothing in this class
     * clears it.
     */
    public boolean ackSent;
    /**
     * Filled from parameter 7 of message 7425 as big-endian 16-bit ids.
     */
    public int[] featureIds;
    /**
     * Filled from parameter 6 of message 7425 in the same way, and searched for 0xaa06 on the
     * first such message.
     */
    public int[] supportedIds;
    /**
     * True while a resend request is replayed. sendNowPlaying and onIapFileRequest return early
     * while it is set.
     */
    public final AtomicBoolean resending = new AtomicBoolean(false);
    /**
     * Read from bytes 11 and 12 of the sync frame. sendChunked subtracts 12 from it to get the
     * chunk size, so while it is still 0 chunking is refused.
     */
    public int maxPacketLength;
    public int fileTransferVersion;
    /**
     * Looked up with a boxed Byte sequence key during resend handling, so it only returns a packet
     * if it was stored under a Byte key.
     */
    public final HashMap sentMessages;
    /**
     * Unbounded, so offer always succeeds and the senders never block.
     */
    public final LinkedBlockingQueue outgoingQueue;
    /**
     * Holds at most 50 entries, with non-fair ordering for waiting threads.
     */
    public final ArrayBlockingQueue incomingQueue;
    /**
     * Maps a transfer id (boxed Byte) to the artwork bytes. consumePending adds and removes
     * entries, and sendChunked reads them.
     */
    public final HashMap pendingData;
    /**
     * Guarded by its own monitor in every method that touches it. onIapFileRequest stops adding
     * once it holds six entries.
     */
    public final ArrayList pendingRequests;

    /**
     * Only the first message 7425 sends the follow-up ping or certificate request.
     */
    public boolean firstBatch;
    /**
     * Keeps the EventReset from message 43523 to a single post.
     */
    public boolean accessoryNotified;

    /**
     * All defaults are assigned before g.inject(this) runs, which is the last step.
     */
    public IapSession(ComponentGraph g) {
        super(g);
        this.initDataReceived = false;
        this.authSucceeded = false;
        this.initStartTime = 0L;
        this.authStartTime = 0L;
        this.sendSeq = 0;
        this.lastTransferId = 127;
        this.lastReceivedSeq = 0;
        this.hasFileTransferSession = false;
        this.controlSessionId = -1;
        this.fileTransferSessionId = -2;
        this.lastSentSeq = 0;
        this.ackSent = false;
        this.featureIds = null;
        this.supportedIds = null;
        this.maxPacketLength = 0;
        this.fileTransferVersion = 1;
        this.sentMessages = new HashMap();
        this.outgoingQueue = new LinkedBlockingQueue();
        this.incomingQueue = new ArrayBlockingQueue(50, false);
        this.pendingData = new HashMap();
        this.pendingRequests = new ArrayList();
        this.firstBatch = true;
        this.accessoryNotified = false;
        g.inject(this);
    }

    /**
     * Drops calls that lack a number, name or uuid. A complete call is stored in state even while
     * the USB link is down, and is sent only when the link is connected.
     */
    @Subscribe
    public void onCallEvent(CallEvent event) {
        CallInfo call = event.call;
        if (call.number == null || call.name == null || call.uuid == null) return;
        state.currentCall = call;
        if (!manager.usbLink.isConnected()) return;
        sendPacket(PacketBuilder.ofCallStateUpdate(lastReceivedSeq, event.call));
    }

    /**
     * Runs on a separate event-bus thread. A true flag queues message 65530 with seven parameters
     * and then message 65520 with one; a false flag queues a bare message 65532.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onInitResult(FlagHolder result) {
        if (result.flag) {
            byte ack65530 = lastReceivedSeq;
            PacketBuilder request65530 = new PacketBuilder();
            request65530.ackSeq = ack65530;
            HashMap params65530 = new HashMap();
            params65530.put(0, new TlvBytes(new byte[]{}));
            params65530.put(1, new TlvEmpty());
            params65530.put(0x8001, new TlvBytes(new byte[]{}));
            params65530.put(2, new TlvEmpty());
            params65530.put(0x8002, new TlvBytes(new byte[]{}));
            params65530.put(4, new TlvEmpty());
            params65530.put(0x8004, new TlvBytes(new byte[]{}));
            byte[] data65530 = app.util3.AppUtils.encodeEntries(params65530);
            // Every setMessage call in this class passes the payload length plus 16 as the third
            // argument, except the now-playing reply in handlePacket, which passes the length
            // through offsetBy16.
            request65530.setMessage(data65530, 65530, data65530.length + 16);
            sendPacket(request65530);

            byte ack65520 = lastReceivedSeq;
            PacketBuilder request65520 = new PacketBuilder();
            request65520.ackSeq = ack65520;
            HashMap params65520 = new HashMap();
            params65520.put(0, new TlvEmpty());
            byte[] data65520 = app.util3.AppUtils.encodeEntries(params65520); // fff0
            request65520.setMessage(data65520, 65520, data65520.length + 16);
            sendPacket(request65520);
        } else {
            byte ack65532 = lastReceivedSeq;
            PacketBuilder request65532 = new PacketBuilder();
            request65532.ackSeq = ack65532;
            request65532.setMessageId(65532);
            sendPacket(request65532);
        }
    }

    /**
     * Sends two message 20481 packets: struct 1 carries the playback status, queue index and queue
     * count, with fixed zeros and 100 in the other slots, and struct 0 carries the artist, album
     * title, duration and title. It returns early while a resend is in progress.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void sendNowPlaying(AudioStatusReport event) {
        if (resending.get()) return;

        byte playbackAck = lastReceivedSeq;
        NowPlayingInfo status = state.nowPlaying;
        PacketBuilder playbackUpdate = new PacketBuilder();
        playbackUpdate.ackSeq = playbackAck;

        HashMap playbackParams = new HashMap();
        Iap2StructParam playbackGroup = new Iap2StructParam(1);
        HashMap playbackAttributes = new HashMap();
        playbackAttributes.put(0, new Iap2ShortParam(status.playbackStatus));
        playbackAttributes.put(1, new Iap2LongParam(0, 0));
        playbackAttributes.put(2, new Iap2LongParam(0, status.queueIndex));
        playbackAttributes.put(3, new Iap2LongParam(0, status.queueCount));
        playbackAttributes.put(4, new Iap2LongParam(0, 0));
        playbackAttributes.put(12, new Iap2IntParam(100));
        playbackGroup.setParams(playbackAttributes);
        playbackParams.put(0, playbackGroup);
        byte[] playbackData = app.util3.AppUtils.encodeEntries(playbackParams);
        playbackUpdate.setMessage(playbackData, 20481, playbackData.length + 16);
        sendPacket(playbackUpdate);

        // state.nowPlaying is read again here, so if it was replaced in between, the two packets
        // can describe different snapshots.
        byte itemAck = lastReceivedSeq;
        NowPlayingInfo itemStatus = state.nowPlaying;
        PacketBuilder itemUpdate = new PacketBuilder();
        itemUpdate.ackSeq = itemAck;

        HashMap itemParams = new HashMap();
        Iap2StructParam itemGroup = new Iap2StructParam(0);
        HashMap itemAttributes = new HashMap();
        itemAttributes.put(12, new Iap2StringParam(itemStatus.artist));
        itemAttributes.put(6, new Iap2StringParam(itemStatus.albumTitle));
        itemAttributes.put(4, new Iap2LongParam(0, itemStatus.duration));
        itemAttributes.put(1, new Iap2StringParam(itemStatus.title));
        itemGroup.setParams(itemAttributes);
        itemParams.put(0, itemGroup);
        byte[] itemData = app.util3.AppUtils.encodeEntries(itemParams);
        itemUpdate.setMessage(itemData, 20481, itemData.length + 16);
        sendPacket(itemUpdate);
    }

    /**
     * Queues two struct-1 message 20481 packets when music starts. The first holds a fixed status
     * short of 2, a zero long, the app name, an empty string and the bundle id; the second holds
     * two fixed booleans.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void sendPlayingApp(EventMusicStart event) {
        byte appAck = lastReceivedSeq;
        NowPlayingInfo status = state.nowPlaying;
        PacketBuilder appUpdate = new PacketBuilder();
        appUpdate.ackSeq = appAck;

        HashMap appParams = new HashMap();
        Iap2StructParam appGroup = new Iap2StructParam(1);
        HashMap appAttributes = new HashMap();
        appAttributes.put(0, new Iap2ShortParam((short) 2));
        appAttributes.put(1, new Iap2LongParam(0, 0L));
        appAttributes.put(7, new Iap2StringParam(status.appName));
        appAttributes.put(8, new Iap2StringParam(""));
        appAttributes.put(16, new Iap2StringParam(status.appBundleId));
        appGroup.setParams(appAttributes);
        appParams.put(0, appGroup);

        byte[] appData = app.util3.AppUtils.encodeEntries(appParams);
        appUpdate.setMessage(appData, 20481, appData.length + 16);
        sendPacket(appUpdate);

        byte flagsAck = lastReceivedSeq;
        PacketBuilder flagsUpdate = new PacketBuilder();
        flagsUpdate.ackSeq = flagsAck;

        HashMap flagsParams = new HashMap();
        Iap2StructParam flagsGroup = new Iap2StructParam(1);
        HashMap flagsAttributes = new HashMap();
        flagsAttributes.put(14, new Iap2BoolParam(false));
        flagsAttributes.put(13, new Iap2BoolParam(true));

        flagsGroup.setParams(flagsAttributes);

        flagsParams.put(0, flagsGroup);
        byte[] flagsData = app.util3.AppUtils.encodeEntries(flagsParams);
        flagsUpdate.setMessage(flagsData, 20481, flagsData.length + 16);
        sendPacket(flagsUpdate);
    }

    /**
     * Queues an artwork payload for consumePending and sends nothing itself. It is ignored when
     * the session is not running, no file-transfer session was announced, or a resend is underway.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onIapFileRequest(ThumbnailEvent event) {
        if (!this.running.get()) return;
        if (!hasFileTransferSession) return;
        if (resending.get()) return;

        synchronized (this.pendingRequests) {
            try {
                // The size test passes up to a size of 5, so the list can reach six entries. Later
                // requests are logged and dropped.
                if (this.pendingRequests.size() <= 5) {
                    byte[] data = event.data;
                    String title = event.key;
                    PendingRequest req = new PendingRequest(title, data);
                    this.pendingRequests.add(req);
                } else {
                    AppUtils.notice("", "iap file queue size overflow");
                }
            } catch (Exception e) {
                AppUtils.exception(e, "");
            }
        }
    }

    /**
     * Records the start time and clears initDataReceived before arming the 15-second
     * AuthTimeoutTask(this, 0) timer, so a timer firing can only see the state from this start. It
     * then launches three IapWorker threads with modes 0, 1 and 2.
     */
    @Override
    public final void doStart(final AudioSender audioSender) {
        this.initDataReceived = false;
        this.initStartTime = SystemClock.elapsedRealtime();
        AppUtils.debug("", "IapInitData Check Start At:" + this.initStartTime);
        // The delay is counted on the computation scheduler, and subscribeOn(io) only moves the
        // subscription itself.
        Single<Long> initTimer = Single.timer(15L, TimeUnit.SECONDS, Schedulers.computation()).subscribeOn(Schedulers.io());
        AuthTimeoutTask initTimeout = new AuthTimeoutTask(this, 0);
        initTimer.map(initTimeout).subscribe(new IntCallback(25), new IntCallback(26));

        new Thread(new IapWorker(this, 0)).start();
        new Thread(new IapWorker(this, 1)).start();
        new Thread(new IapWorker(this, 2)).start();
        AppUtils.info("", "iap read/write loop start");
    }

    public abstract int resendPacket(PacketBuilder pb);

    /**
     * Quietly drops a packet when the session is not running or its data is null or shorter than 9
     * bytes.
     */
    public final void sendPacket(PacketBuilder pb) {
        if (!this.running.get()) return;
        if (pb.data != null && pb.data.length >= 9) {
            this.outgoingQueue.offer(pb);
        }
    }

    /**
     * Has no length check, which lets the 6-byte detect reply and short acks through. Marks the
     * packet urgent for whatever takes it from the queue.
     */
    public final void sendUrgentPacket(PacketBuilder p) {
        if (!this.running.get()) return;
        p.urgent = true;
        this.outgoingQueue.offer(p);
    }

    /**
     * Called after all the replies to message 43523 are queued. It warns when more than 5000 ms
     * have passed since the detect frame.
     */
    public final void onAuthSucceeded() {
        this.authSucceeded = true;
        AppUtils.info("iap authSucceed received", "");
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - this.authStartTime;
        if (elapsed > 5000L) {
            StringBuilder sb = new StringBuilder();
            sb.append("Long AuthData received at:").append(now).append(" used:").append(now - this.authStartTime).append(" mills");
            AppUtils.warn("", sb.toString());
        }
    }

    /**
     * Marks every pending request whose transfer id matches as state 2, so consumePending removes
     * it and its payload next time. It queues one title update per match and returns whether
     * anything matched. The loop does not stop at the first match, so duplicate ids are all
     * handled.
     */
    public final boolean acknowledgePending(byte transferId) {
        boolean found = false;
        synchronized (this.pendingRequests) {
            try {
                Iterator iterator = this.pendingRequests.iterator();
                do {
                    if (!iterator.hasNext()) break;
                    PendingRequest req = (PendingRequest) iterator.next();
                    if (req.transferId == transferId) {
                        req.state = 2;
                        byte ack = lastReceivedSeq;
                        PacketBuilder p = PacketBuilder.ofTitleUpdate(req.title, ack);
                        sendPacket(p);
                        found = true;
                    }
                } while (true);
            } catch (Exception e) {
                AppUtils.exception(e, "");
            }
        }
        return found;
    }

    /**
     * The order of the checks matters: detect, sync and resend frames return before
     * lastReceivedSeq is updated, so they never change the ack used by other senders.
     */
    public final void handlePacket(PacketBuilder pb) {
        byte[] data = pb.data;
        if (data == null) {
            return;
        }

        // link detect sequence from the accessory
        if (data.length >= 6 && data[0] == -1 && data[1] == 85 && data[2] == 2 && data[3] == 0 && data[4] == -18 && data[5] == 16) {
            // Once the increment in the sync branch runs, the sequence becomes -105, which becomes
            // lastSentSeq.
            sendSeq = -106;
            if (MainApplication.isDebugEnabled(connectService)) {
                AppUtils.debug("", "DETECT IN");
            }
            this.initDataReceived = true;
            PacketBuilder detectReply = new PacketBuilder();
            // Only the first 6 bytes of InitPackets.initPacket are copied. This is why the reply
            // goes through sendUrgentPacket, as sendPacket would drop anything under 9 bytes.
            byte[] detectData = new byte[6];
            System.arraycopy(InitPackets.initPacket, 0, detectData, 0, 6);
            detectReply.data = detectData;
            sendUrgentPacket(detectReply);
            long now = SystemClock.elapsedRealtime();
            long elapsed = now - this.initStartTime;
            if (elapsed > 5000L) {
                AppUtils.warn("", "Long IapInitData received at:" + now + " used:" + (now - this.initStartTime) + " mills");
            }
            AppUtils.info("iap initData received", "");
            // Each detect frame restarts authentication: it clears the flag, records the time and
            // arms a separate 20-second AuthTimeoutTask(this, 1).
            this.authSucceeded = false;
            this.authStartTime = SystemClock.elapsedRealtime();
            AppUtils.debug("", "AuthData check start at:" + this.authStartTime);
            Single<Long> authTimer = Single.timer(20L, TimeUnit.SECONDS, Schedulers.computation()).subscribeOn(Schedulers.io());
            AuthTimeoutTask authTimeout = new AuthTimeoutTask(this, 1);
            authTimer.map(authTimeout).subscribe(new IntCallback(23), new IntCallback(24));
            return;
        }
        // Byte 5 holds the peer's sequence number. Frames shorter than 6 bytes count as sequence
        // 0.
        byte receivedSeq = (byte) 0;
        if (data != null && data.length >= 6) {
            receivedSeq = data[5];
        }

        if (pb.isSync()) {
            if (MainApplication.isDebugEnabled(connectService)) {
                AppUtils.debug("", "SYNC IN");
            }
            byte[] syncData = pb.data;
            // Big-endian length taken from bytes 11 and 12. For example, 0x01 and 0x00 give 256,
            // which makes sendChunked use 244-byte chunks.
            maxPacketLength = (syncData[11] & 255) << 8 | (syncData[12] & 255);

            // Takes bytes 19 through length-2 and leaves out the final byte. A 29-byte frame gives
            // 9 bytes, which is three entries.
            int payloadLen = syncData.length - 20;
            if (payloadLen > 0) {
                byte[] paramData = new byte[payloadLen];
                System.arraycopy(syncData, 19, paramData, 0, payloadLen);

                int size = paramData.length - 2;
                // Each entry is three bytes: a session id, a type and a version. The bound
                // length-2 keeps i+2 inside the array. Type 1 sets up file transfer along with its
                // version, and type 0 sets the control session.
                for (int i = 0; i < size; i = i + 3) {
                    int type = paramData[i + 1];
                    if (type == 1) {
                        fileTransferSessionId = paramData[i];
                        int ver = paramData[i + 2];
                        fileTransferVersion = ver;
                        hasFileTransferSession = true;
                    } else if (type == 0) {
                        controlSessionId = paramData[i];
                    } else if (type == 2) {
                        byte externalAccessorySessionId = paramData[i];
                    }
                }
            }

            PacketBuilder syncAck = PacketBuilder.ofSynAck(receivedSeq, pb.data);
            byte nextSeq;
            // The session lock makes the increment atomic with respect to the transfer-id
            // allocation, which uses the same lock.
            synchronized (this) {
                nextSeq = (byte) (sendSeq + 1);
                sendSeq = nextSeq;
            }
            lastSentSeq = nextSeq;
            byte[] ackData = syncAck.data;
            // The reply's sequence byte is changed after it was built, so byte 8 is recomputed
            // from the first eight bytes to match.
            ackData[5] = nextSeq;
            ackData[8] = PacketBuilder.checksum(ackData, 8, 0);
            sendUrgentPacket(syncAck);
            return;
        }

        // EAK: the peer asks for the listed sequence numbers again
        byte[] packetData = pb.data;
        // Bit 0x20 of byte 4 marks a resend request. The requested sequence numbers sit in bytes 9
        // through length-2, so a 12-byte frame asks for bytes 9 and 10.
        if (packetData.length > 10 && (packetData[4] & 32) > 0) {
            synchronized (this.sentMessages) {
                // Holding the sentMessages lock and setting resending keeps now-playing and
                // artwork updates from being added while old packets are replayed. The finally
                // block clears the flag even if a lookup throws.
                this.resending.set(true);
                try {
                    int count = pb.data.length - 10;
                    for (int i = 0; i < count; i = i + 1) {
                        byte seq = pb.data[i + 9];
                        StringBuilder sb = new StringBuilder();
                        sb.append("EAK IN, toResendSeq:").append((int) seq);
                        AppUtils.warn("", sb.toString());
                        PacketBuilder resendPb = (PacketBuilder) this.sentMessages.get(seq);
                        if (resendPb != null) {
                            resendPacket(resendPb);
                            AppUtils.warn("", "EAK IN, Resend MSG");
                        } else {
                            AppUtils.warn("", "EAK IN, toResendSeq NULL");
                        }
                    }
                } catch (Throwable e) {
                } finally {
                    this.resending.set(false);
                }
            }
            return;
        }

        this.lastReceivedSeq = receivedSeq;
        // A bare ack sends no reply, except for the first one whose byte 6 equals lastSentSeq,
        // which sends message 0x1d00 once.
        if (pb.isAck()) {
            if (!this.ackSent) {
                byte ackSeq = 0;
                if (pb.data != null && pb.data.length >= 7) {
                    ackSeq = pb.data[6];
                }
                if (ackSeq == this.lastSentSeq) {
                    PacketBuilder ack = new PacketBuilder();
                    ack.ackSeq = receivedSeq;
                    ack.setMessageId(0x1d00);
                    sendPacket(ack);
                    this.ackSent = true;
                }
            }
            return;
        }

        // Frames addressed to the file-transfer session carry the transfer id in byte 9 and an
        // operation type in byte 10. Types other than 1, 5 and 2 fall through to the message-id
        // dispatch.
        if (pb.data.length > 7 && this.hasFileTransferSession && pb.data[7] == this.fileTransferSessionId) {
            int type = pb.data[10];
            if (type == 1) {
                byte transferId = pb.data[9];
                // When sendChunked refuses because the chunk size is not positive, the peer still
                // gets a plain ack.
                if (!sendChunked(receivedSeq, transferId)) {
                    sendUrgentPacket(PacketBuilder.ofAck(receivedSeq));
                }
                return;
            }
            if (type == 5) {
                byte transferId = pb.data[9];
                // If no pending request matched, the frame is answered with a plain ack instead of
                // a title update.
                if (!acknowledgePending(transferId)) {
                    sendUrgentPacket(PacketBuilder.ofAck(receivedSeq));
                }
                return;
            }
            if (type == 2) {
                // Marks the request finished and then queues a cancel for the same transfer id.
                byte transferId = pb.data[9];
                acknowledgePending(transferId);
                PacketBuilder cancel = PacketBuilder.ofTransferCancel(receivedSeq, pb.data[9], this.fileTransferSessionId);
                sendPacket(cancel);
                return;
            }
        }

        // Frames of 9 bytes or fewer carry no message id and are ignored.
        if (pb.data.length <= 9) {
            return;
        }

        int messageId = pb.getMessageId();
        switch (messageId) {
            // Each parameter group is read in its own try block, so one malformed parameter does
            // not stop the others or the 7426 reply.
            case 7425: {
                HashMap idMap = pb.parseParams();
                try {
                    byte[] componentData = (byte[]) idMap.get(18);
                    if (componentData != null) {
                        HashMap componentMap = app.util3.AppUtils.parseMessageMap(componentData, 0, componentData.length);
                        // The key is parameter 0 read as an unsigned short, and the value is the
                        // first byte of parameter 2. A value of 1 lets message 26624 store
                        // payloads for that key.
                        this.state.getListenStates().put(app.util3.AppUtils.readUnsignedShort((byte[]) componentMap.get(0)), (int) ((byte[]) componentMap.get(2))[0]);
                    }
                } catch (Throwable e) {
                    AppUtils.exception(e, "");
                }
                try {
                    byte[] locationData = (byte[]) idMap.get(22);
                    if (locationData != null) {
                        HashMap locationMap = app.util3.AppUtils.parseMessageMap(locationData, 0, locationData.length);
                        LocalConfig config = MainApplication.getLocalConfig(connectService);
                        // Only the presence of keys 17, 18 and 20 is checked; their contents are
                        // not read.
                        config.setGpggaNoObserve(locationMap.get(17) != null);
                        config.setGprmsNoObserve(locationMap.get(18) != null);
                        config.setVehicleSpeed(locationMap.get(20) != null);
                    }
                } catch (Throwable e) {
                    AppUtils.exception(e, "");
                }
                try {
                    byte[] idData = (byte[]) idMap.get(6);
                    if (idData != null) {
                        this.supportedIds = new int[idData.length / 2];
                        // Pairs bytes big-endian. For example, 0x12 0x34 0x00 0x05 gives [0x1234,
                        // 5]. With an odd length, the last byte is skipped and the array still has
                        // length/2 slots.
                        for (int pos = 0; pos < idData.length - 1; pos += 2) {
                            int id = (idData[pos] & 255) << 8 | (idData[pos + 1] & 255);
                            this.supportedIds[pos / 2] = id;
                        }
                    }
                } catch (Throwable e) {
                    AppUtils.exception(e, "");
                }
                try {
                    byte[] featureData = (byte[]) idMap.get(7);
                    if (featureData != null) {
                        this.featureIds = new int[featureData.length / 2];
                        for (int pos = 0; pos < featureData.length - 1; pos += 2) {
                            int id = (featureData[pos] & 255) << 8 | (featureData[pos + 1] & 255);
                            this.featureIds[pos / 2] = id;
                        }
                    }
                } catch (Throwable e) {
                    AppUtils.exception(e, "");
                }
                try {
                    if (idMap.get(2) != null) {
                        DeviceInfo deviceInfo = this.state.getDeviceInfo();
                        byte[] manufacturerData = (byte[]) idMap.get(2);
                        deviceInfo.setManufacturer(new Iap2StringParam(manufacturerData).getValue());
                    }
                    if (idMap.get(1) != null) {
                        DeviceInfo deviceInfo = this.state.getDeviceInfo();
                        byte[] modelData = (byte[]) idMap.get(1);
                        deviceInfo.setModel(new Iap2StringParam(modelData).getValue());
                        StringBuilder sb = new StringBuilder();
                        sb.append("manufacturer:").append(this.state.getDeviceInfo().getManufacturer());
                        sb.append(" model:").append(this.state.getDeviceInfo().getModel());
                        AppUtils.debug("", sb.toString());
                    }
                } catch (Throwable e) {
                    AppUtils.exception(e, "");
                }

                PacketBuilder identificationAccepted = new PacketBuilder();
                identificationAccepted.ackSeq = receivedSeq;
                identificationAccepted.setMessageId(7426);
                sendPacket(identificationAccepted);
                // When 0xaa06 is among the supported ids, only a ping is queued and the loop
                // returns. Otherwise message 0xaa00 is requested.
                if (this.firstBatch) {
                    this.firstBatch = false;
                    if (this.supportedIds != null) {
                        for (int id : this.supportedIds) {
                            if (id == 0xaa06) {
                                PacketBuilder pingPacket = PacketBuilder.ofPing(receivedSeq);
                                sendPacket(pingPacket);
                                return;
                            }
                        }
                    }
                    PacketBuilder certificateRequest = new PacketBuilder();
                    certificateRequest.ackSeq = receivedSeq;
                    certificateRequest.setMessageId(0xaa00);
                    sendPacket(certificateRequest);
                }
                break;
            }

            // These message ids are answered with an urgent plain ack and nothing else.
            case 7430:
            case 16726:
            case 16729:
            case 16754:
            case 19458:
            case 19461:
            case 19973:
            case 20482:
            case 20483:
            case 20995:
            case 22275:
            case 26627:
            case 44546:
            case 55810:
            case 59906:
                sendUrgentPacket(PacketBuilder.ofAck(receivedSeq));
                break;

            // Replies with the call last stored in state, which onCallEvent updates.
            case 16724:
                sendPacket(PacketBuilder.ofCallStateUpdate(receivedSeq, this.state.getCurrentCall()));
                break;

            case 16727:
                sendPacket(PacketBuilder.ofCommunicationsUpdate(receivedSeq));
                break;

            // Reads the first byte of parameter 0 and decodes parameter 1, then posts
            // NavBarToggleEvent and acks.
            case 16731: {
                HashMap acceptMap = pb.parseParams();
                byte action = ((byte[]) acceptMap.get(0))[0];
                Iap2StringParam.decode((byte[]) acceptMap.get(1));
                MainApplication.eventBus.post(new NavBarToggleEvent());
                sendUrgentPacket(PacketBuilder.ofAck(receivedSeq));
                break;
            }

            case 16732:
                MainApplication.eventBus.post(new NavBarActionEvent());
                sendUrgentPacket(PacketBuilder.ofAck(receivedSeq));
                break;

            case 16752:
                sendPacket(PacketBuilder.ofListUpdate(receivedSeq));
                break;

            case 19456: {
                PacketBuilder libraryInfo = PacketBuilder.ofMediaLibraryInfo(receivedSeq, true);
                sendPacket(libraryInfo);
                break;
            }

            case 19459: {
                // Parameter 0 is decoded as a string and passed to the media-library update. A
                // missing parameter 0 throws here, because this case has no try block.
                PacketBuilder libraryUpdate = PacketBuilder.ofMediaLibraryUpdate(Iap2StringParam.decode((byte[]) pb.parseParams().get(0)), receivedSeq);
                sendPacket(libraryUpdate);
                break;
            }

            case 19969:
                sendPacket(PacketBuilder.ofDeviceInfoUpdate(receivedSeq));
                break;

            // Replies only when parameter 0 has at least one byte; otherwise it logs a warning and
            // sends nothing.
            case 19971: {
                byte[] componentId = (byte[]) pb.parseParams().get(0);
                if (componentId != null && componentId.length >= 1) {
                    PacketBuilder bluetoothUpdate = PacketBuilder.ofBluetoothUpdate(receivedSeq, componentId);
                    sendPacket(bluetoothUpdate);
                } else {
                    AppUtils.warn("", "bluetoothTransportComponentIdentifier is NULL");
                }
                break;
            }

            // Builds an optional playback struct from parameter 1 and an optional item struct from
            // parameter 0, and sends both in a single message 20481.
            case 20480:
                try {
                    HashMap requestParams = pb.parseParams();
                    byte[] playbackRequest = (byte[]) requestParams.get(1);
                    Iap2StructParam playbackGroup = null;
                    if (playbackRequest != null) {
                        playbackGroup = PacketBuilder.buildPlaybackAttributes(app.util3.AppUtils.parseMessageMap(playbackRequest, 0, playbackRequest.length), this.state.nowPlaying);
                    }
                    byte[] itemRequest = (byte[]) requestParams.get(0);
                    Iap2StructParam itemGroup = null;
                    byte newTransferId = 0;
                    HashMap itemRequestMap = null;
                    if (itemRequest != null) {
                        itemRequestMap = app.util3.AppUtils.parseMessageMap(itemRequest, 0, itemRequest.length);
                        // Key 26 in the item request means artwork is wanted, so a fresh transfer
                        // id is taken under the session lock. It wraps the same way as in
                        // consumePending, where 127 goes to -128 and 0 is skipped. Without key 26,
                        // the item struct is built with id 0.
                        if (itemRequestMap.containsKey(26)) {
                            synchronized (this) {
                                lastTransferId = (byte) (lastTransferId + 1);
                                if (lastTransferId == 0) {
                                    lastTransferId = Byte.MIN_VALUE;
                                }
                                newTransferId = lastTransferId;
                            }
                        }
                        itemGroup = PacketBuilder.buildItemAttributes(itemRequestMap, this.state.getNowPlaying(), newTransferId);
                    }

                    HashMap updateParams = new HashMap();
                    // Keys stay contiguous. Both structs go to 0 and 1, while an item struct alone
                    // goes to 0.
                    int index = 0;
                    if (playbackGroup != null) {
                        updateParams.put(0, playbackGroup);
                        index = 1;
                    }
                    if (itemGroup != null) {
                        updateParams.put(index, itemGroup);
                    }

                    PacketBuilder nowPlayingUpdate = new PacketBuilder();
                    nowPlayingUpdate.setAckSeq(receivedSeq);
                    byte[] updateData = app.util3.AppUtils.encodeEntries(updateParams);
                    nowPlayingUpdate.setMessage(updateData, 20481, app.util3.AppUtils.offsetBy16(updateData.length));
                    sendPacket(nowPlayingUpdate);

                    if (itemRequestMap != null && itemRequestMap.containsKey(26)) {
                        // The transfer setup is given a length of 0 and reads the lastReceivedSeq
                        // field rather than the local receivedSeq.
                        PacketBuilder transferSetup = PacketBuilder.ofTransferSetup(lastReceivedSeq, newTransferId, 0L, fileTransferVersion, fileTransferSessionId);
                        sendPacket(transferSetup);
                    }
                } catch (Exception e) {
                    AppUtils.exception(e, "");
                }
                break;

            case 20992: {
                HashMap guidanceParams = pb.parseParams();
                if (guidanceParams != null && guidanceParams.get(0) != null) {
                    byte[] componentIdData = (byte[]) guidanceParams.get(0);
                    // Passes byte 1 and then byte 0 of parameter 0, so the parameter must hold at
                    // least two bytes.
                    sendPacket(PacketBuilder.ofRouteGuidanceReply(receivedSeq, app.util3.AppUtils.makeShort(componentIdData[1], componentIdData[0])));
                }
                break;
            }

            case 26624:
                try {
                    HashMap listenParams = pb.parseParams();
                    // A payload is stored only when message 7425 set the listen state for this key
                    // to 1. The ack goes out after the try block, so it is sent even if parsing
                    // fails.
                    int gid = app.util3.AppUtils.readUnsignedShort((byte[]) listenParams.get(0));
                    Integer listenState = (Integer) this.state.listenStates.get(gid);
                    if (listenState != null && listenState == 1) {
                        this.state.listenPayloads.put(gid, app.util3.AppUtils.toPayload((byte[]) listenParams.get(4)));
                    }
                } catch (Throwable e) {
                    AppUtils.error("", e);
                }
                sendUrgentPacket(PacketBuilder.ofAck(receivedSeq));
                break;

            case 26626:
                try {
                    HashMap sliceParams = pb.parseParams();
                    byte[] sliceData = (byte[]) sliceParams.get(1);
                    int sliceId = app.util3.AppUtils.readUnsignedShort((byte[]) sliceParams.get(0));
                    // Parameter 0 is the slice id as an unsigned short, and parameter 1 is the
                    // posted bytes. The ack follows whether or not the post succeeded.
                    MainApplication.eventBus.post(new ByteSlice(sliceData, sliceId));
                } catch (Exception e) {
                    AppUtils.exception(e, "");
                }
                sendUrgentPacket(PacketBuilder.ofAck(receivedSeq));
                break;

            // Sends the plain ack before the stop packet.
            case 41217:
                sendUrgentPacket(PacketBuilder.ofAck(receivedSeq));
                sendPacket(PacketBuilder.ofStopVehicleStatus(receivedSeq));
                break;

            // Writes parameter 0 to the cache file accessory_x509, replacing it each time, and
            // parses it as X.509 to get the signature algorithm name. Any failure leaves algName
            // null, and the challenge request is still sent with that null.
            case 43521: {
                File cacheDir;
                String absolutePath;
                String algName = null;
                try {
                    HashMap certParams = pb.parseParams();
                    if (certParams != null) {
                        byte[] certData = (byte[]) certParams.get(0);
                        if (certData != null) {
                            cacheDir = this.connectService.getCacheDir();
                            absolutePath = new File(cacheDir, "accessory_x509").getAbsolutePath();
                            app.util3.AppUtils.writeBytesFile(absolutePath, certData);

                            FileInputStream fis = null;
                            try {
                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                fis = new FileInputStream(absolutePath);
                                X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
                                algName = cert.getSigAlgName();
                            } catch (CertificateException e) {
                            } catch (Throwable t) {
                                if (fis != null) {
                                    fis.close();
                                }
                                throw t;
                            }
                            if (fis != null) {
                                fis.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    AppUtils.exception(e, "");
                }

                PacketBuilder challengeRequest = PacketBuilder.ofChallengeRequest(algName, receivedSeq);
                sendPacket(challengeRequest);
                break;
            }

            case 43523: {
                // EventReset is posted only once, and only while state.sessionMode is 1.
                if (!this.accessoryNotified && this.state.sessionMode == 1) {
                    this.accessoryNotified = true;
                    MainApplication.eventBus.post(new EventReset());
                }
                // The order is fixed: message 43525, the uuid, message 22274, the
                // wireless-update-off, transport-id, language, app-launch and time-update packets,
                // and finally onAuthSucceeded.
                PacketBuilder authSucceededPacket = new PacketBuilder();
                authSucceededPacket.ackSeq = receivedSeq;
                authSucceededPacket.setMessageId(43525);
                this.sendPacket(authSucceededPacket);

                this.sendPacket(PacketBuilder.ofUuid(receivedSeq));

                PacketBuilder request22274 = new PacketBuilder();
                request22274.ackSeq = receivedSeq;
                request22274.setMessageId(22274);
                this.sendPacket(request22274);

                this.sendPacket(PacketBuilder.ofWirelessUpdateOff(receivedSeq));
                this.sendPacket(PacketBuilder.ofTransportId(receivedSeq));
                this.sendPacket(PacketBuilder.ofLanguage(receivedSeq));
                this.sendPacket(PacketBuilder.ofAppLaunch(receivedSeq));
                this.sendPacket(PacketBuilder.ofTimeUpdate(receivedSeq));
                this.onAuthSucceeded();
                break;
            }

            // Requests message 43520 in reply to message 43526.
            case 43526: {
                PacketBuilder certRequest = new PacketBuilder();
                certRequest.ackSeq = receivedSeq;
                certRequest.setMessageId(43520);
                sendPacket(certRequest);
                break;
            }

            case 44544:
                replyWithProperties(receivedSeq, pb);
                break;

            case 44547:
                sendUrgentPacket(PacketBuilder.ofAck(receivedSeq));
                break;

            // Unless state.ignoreNames is set, each non-empty parameter is decoded as a string and
            // passed to manager.sendNmeaSentence. The ack is inside the try block, so an exception
            // skips it.
            case 65531:
                try {
                    if (!this.state.ignoreNames) {
                        HashMap textMap = pb.parseParamList();
                        for (Integer key : (Set<Integer>) textMap.keySet()) {
                            byte[] textData = (byte[]) textMap.get(key.intValue());
                            if (textData != null && textData.length > 0) {
                                String text = Iap2StringParam.decode(textData);
                                this.manager.sendNmeaSentence(text);
                            }
                        }
                    }
                    sendUrgentPacket(PacketBuilder.ofAck(receivedSeq));
                } catch (Exception e) {
                    AppUtils.exception(e, "");
                }
                break;

            default:
                AppUtils.notice("", String.format("", pb.getMessageId()));
                break;
        }
    }

    /**
     * Answers a properties request with one message 44545 per recognised key. Keys other than 0,
     * 1, 2, 4, 5 and 6 are skipped, and a null or empty request sends nothing. Messages follow the
     * HashMap's key iteration order.
     */
    public final void replyWithProperties(byte ack, PacketBuilder pb) {
        HashMap propMap = pb.parseParams();
        if (propMap == null || propMap.entrySet().size() < 1) return;

        ArrayList params = new ArrayList();
        Iterator keys = propMap.keySet().iterator();
        do {
            if (!keys.hasNext()) break;
            HashMap map = new HashMap();
            switch ((Integer) keys.next()) {
                default:
                    break;
                case 0:
                    map.put(0, new Iap2IntParam(2100));
                    break;
                case 1:
                    map.put(1, new Iap2BoolParam(true));
                    break;
                case 2:
                    map.put(2, new Iap2ShortParam((short) 0x0002));
                    break;
                case 4:
                    map.put(4, new Iap2BoolParam(true));
                    break;
                case 5:
                    map.put(5, new Iap2ShortParam((short) 1));
                    break;
                case 6:
                    try {
                        // "batterymanager" is the value of Context.BATTERY_SERVICE. If the lookup
                        // throws, key 6 is left out and the map stays empty, so no message is sent
                        // for it.
                        BatteryManager batteryManager = (BatteryManager) this.connectService.getSystemService("batterymanager");
                        map.put(6, new Iap2IntParam(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)));
                    } catch (Exception e) {
                    }
                    break;
            }
            if (!map.isEmpty()) params.add(map);
        } while (true);

        Iterator itemIter = params.iterator();
        while (itemIter.hasNext()) {
            Map item = (Map) itemIter.next();
            PacketBuilder p = new PacketBuilder();
            p.ackSeq = ack;
            byte[] data = app.util3.AppUtils.encodeEntries(item);
            p.setMessage(data, 44545, data.length + 16);
            sendPacket(p);
        }
    }

    // splits the pending payload into pieces of (maxPacketLength - 12) bytes
    public final boolean sendChunked(byte ack, byte transferId) {
        // Before any sync frame, maxPacketLength is 0, which makes this -12, and the method
        // returns false.
        int maxChunk = this.maxPacketLength - 12;
        byte[] payload = (byte[]) this.pendingData.get(transferId);
        // A missing or empty payload is answered with one packet carrying null data. This still
        // counts as sent.
        if (payload == null || payload.length == 0) {
            PacketBuilder p = PacketBuilder.ofTransferData(ack, transferId, null, true, false, false, this.fileTransferSessionId);
            sendPacket(p);
            return true;
        }

        if (maxChunk <= 0) {
            AppUtils.warn("", "invalid chunk size:" + this.maxPacketLength);
            return false;
        }

        // A 500-byte payload with 244-byte chunks gives 2 full chunks plus a 12-byte rest, so 3
        // packets. A 488-byte payload gives exactly 2. Payloads of 244 bytes or fewer give 1 and
        // take the single-packet path.
        int numFullChunks = payload.length / maxChunk;
        int totalChunks = payload.length % maxChunk == 0 && numFullChunks > 0 ? numFullChunks : numFullChunks + 1;
        if (totalChunks == 1) {
            PacketBuilder p = PacketBuilder.ofTransferData(ack, transferId, payload, true, false, false, this.fileTransferSessionId);
            sendPacket(p);
            return true;
        }

        boolean sent = false;
        for (int i = 0; i < totalChunks; i = i + 1) {
            // Only the last chunk can be shorter, and only when the length is not an exact
            // multiple of the chunk size.
            int len = i < numFullChunks ? maxChunk : payload.length % maxChunk;
            byte[] chunk = new byte[len];
            System.arraycopy(payload, i * maxChunk, chunk, 0, chunk.length);
            // The single-packet path sets the first boolean and clears the other two. Here the
            // first boolean is cleared, and the second and third mark the first and last chunk.
            PacketBuilder p = PacketBuilder.ofTransferData(ack, transferId, chunk, false, i == 0, i == totalChunks - 1, this.fileTransferSessionId);
            sendPacket(p);
            sent = true;
        }
        return sent;
    }

    // handles at most one request in flight or newly started per call
    public static void consumePending(IapSession iapSession) {
        // Walks the requests in list order. Finished entries (state 2 or 3) are removed along with
        // their payloads. An in-flight entry (state 1) stops the scan, so only one transfer runs
        // at a time. The first queued entry (state 0) is started and then the scan stops.
        synchronized (iapSession.pendingRequests) {
            try {
                Iterator iterator = iapSession.pendingRequests.iterator();
                while (iterator.hasNext()) {
                    PendingRequest req = (PendingRequest) iterator.next();
                    if (req.state == 2 || req.state == 3) {
                        iterator.remove();
                        iapSession.pendingData.remove(req.transferId);
                    } else if (req.state == 1) {
                        // An in-flight request older than 5000 ms is set to state 3 and a cancel
                        // is sent. It is removed on a later call.
                        if (Math.abs(SystemClock.elapsedRealtime() - req.timestamp) > 5000L) {
                            req.state = 3;
                            byte ack = iapSession.lastReceivedSeq;
                            PacketBuilder cancel = PacketBuilder.ofTransferCancel(ack, req.transferId, iapSession.fileTransferSessionId);
                            iapSession.sendPacket(cancel);
                        }
                        break;
                    } else if (req.state == 0) {
                        byte newTransferId;
                        // Allocates under the session lock so it cannot clash with the id taken in
                        // the 20480 handler. From 127 the next id is -128, and 0 becomes -128.
                        synchronized (iapSession) {
                            newTransferId = (byte) (iapSession.lastTransferId + 1);
                            if (newTransferId == 0) {
                                newTransferId = Byte.MIN_VALUE;
                            }
                            iapSession.lastTransferId = newTransferId;
                        }
                        req.transferId = newTransferId;
                        req.timestamp = SystemClock.elapsedRealtime();
                        req.state = 1;
                        // The payload is stored before the setup packets are queued, so a type-1
                        // frame that arrives in reply can find it in sendChunked.
                        iapSession.pendingData.put(newTransferId, req.payload);
                        PacketBuilder artworkUpdate = PacketBuilder.ofArtworkUpdate(iapSession.lastReceivedSeq, newTransferId);
                        iapSession.sendPacket(artworkUpdate);
                        // The announced size is the payload length, or 0 when the request has no
                        // payload.
                        PacketBuilder transferSetup = PacketBuilder.ofTransferSetup(iapSession.lastReceivedSeq, newTransferId,
                                req.payload == null ? 0L : req.payload.length,
                                iapSession.fileTransferVersion, iapSession.fileTransferSessionId);
                        iapSession.sendPacket(transferSetup);
                        break;
                    }
                }
            } catch (Throwable e) {
                AppUtils.error("", e);
            }
        }
    }
}
