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
import app.pc.AudioParams;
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

public abstract class IapSession extends BaseSession {
    public boolean initDataReceived;
    public boolean authSucceeded;
    public byte sendSeq;
    public long initStartTime;

    public long authStartTime;

    public byte msgId;
    public volatile byte sessionId;
    public boolean keyValid;
    public byte pendingFlag;
    public byte keyId;
    public byte lastSentSeq;
    public boolean ackSent;
    public int[] featureIds;
    public int[] supportedIds;
    public final AtomicBoolean resending = new AtomicBoolean(false);
    public int chunkSize;
    public int protocolVersion;
    public final HashMap sentMessages;
    public final LinkedBlockingQueue outgoingQueue;
    public final ArrayBlockingQueue incomingQueue;
    public final HashMap pendingData;
    public final ArrayList pendingRequests;

    public boolean firstBatch;
    public boolean accessoryNotified;

    public IapSession(ComponentGraph g) {
        super(g);
        this.initDataReceived = false;
        this.authSucceeded = false;
        this.initStartTime = 0L;
        this.authStartTime = 0L;
        this.sendSeq = 0;
        this.msgId = 127;
        this.sessionId = 0;
        this.keyValid = false;
        this.pendingFlag = -1;
        this.keyId = -2;
        this.lastSentSeq = 0;
        this.ackSent = false;
        this.featureIds = null;
        this.supportedIds = null;
        this.chunkSize = 0;
        this.protocolVersion = 1;
        this.sentMessages = new HashMap();
        this.outgoingQueue = new LinkedBlockingQueue();
        this.incomingQueue = new ArrayBlockingQueue(50, false);
        this.pendingData = new HashMap();
        this.pendingRequests = new ArrayList();
        this.firstBatch = true;
        this.accessoryNotified = false;
        g.inject(this);
    }

    @Subscribe
    public void onDeviceInfo(CallEvent event) {
        CallInfo call = event.call;
        if (call.number == null || call.name == null || call.uuid == null) return;
        state.audioConfig = call;
        if (!manager.link.isConnected()) return;
        sendPacket(PacketBuilder.ofDeviceInfo(sessionId, event.call));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onInitResult(FlagHolder result) {
        if (result.flag) {
            byte rpt = sessionId;
            PacketBuilder p65530 = new PacketBuilder();
            p65530.sessionId = rpt;
            HashMap scs65530 = new HashMap();
            scs65530.put(0, new TlvBytes(new byte[]{}));
            scs65530.put(1, new TlvEmpty());
            scs65530.put(0x8001, new TlvBytes(new byte[]{}));
            scs65530.put(2, new TlvEmpty());
            scs65530.put(0x8002, new TlvBytes(new byte[]{}));
            scs65530.put(4, new TlvEmpty());
            scs65530.put(0x8004, new TlvBytes(new byte[]{}));
            byte[] data65530 = app.util3.AppUtils.encodeEntries(scs65530);
            p65530.setMessage(data65530, 65530, data65530.length + 16);
            sendPacket(p65530);

            byte rpt2 = sessionId;
            PacketBuilder p65520 = new PacketBuilder();
            p65520.sessionId = rpt2;
            HashMap scs65520 = new HashMap();
            scs65520.put(0, new TlvEmpty());
            byte[] data65520 = app.util3.AppUtils.encodeEntries(scs65520); // fff0
            p65520.setMessage(data65520, 65520, data65520.length + 16);
            sendPacket(p65520);
        } else {
            byte rpt2 = sessionId;
            PacketBuilder p65532 = new PacketBuilder();
            p65532.sessionId = rpt2;
            p65532.setMessageId(65532);
            sendPacket(p65532);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void sendVehicleInfo(AudioStatusReport event) {
        if (resending.get()) return;

        byte rpt2 = sessionId;
        AudioParams avts = state.audioParams;
        PacketBuilder p65521 = new PacketBuilder();
        p65521.sessionId = rpt2;

        HashMap scs65521 = new HashMap();
        Iap2StructParam ir = new Iap2StructParam(1);
        HashMap scs = new HashMap();
        scs.put(0, new Iap2ShortParam(avts.mode));
        scs.put(1, new Iap2LongParam(0, 0));
        scs.put(2, new Iap2LongParam(0, avts.channels));
        scs.put(3, new Iap2LongParam(0, avts.sampleRate));
        scs.put(4, new Iap2LongParam(0, 0));
        scs.put(12, new Iap2IntParam(100));
        ir.setParams(scs);
        scs65521.put(0, ir);
        byte[] data65521 = app.util3.AppUtils.encodeEntries(scs65521);
        p65521.setMessage(data65521, 20481, data65521.length + 16);
        sendPacket(p65521);

        byte rpt4 = sessionId;
        AudioParams avts2 = state.audioParams;
        PacketBuilder p65521_2 = new PacketBuilder();
        p65521_2.sessionId = rpt4;

        HashMap scs2 = new HashMap();
        Iap2StructParam ir2 = new Iap2StructParam(0);
        HashMap scs3 = new HashMap();
        scs3.put(12, new Iap2StringParam(avts2.profile));
        scs3.put(6, new Iap2StringParam(avts2.format));
        scs3.put(4, new Iap2LongParam(0, avts2.bitRate));
        scs3.put(1, new Iap2StringParam(avts2.codec));
        ir2.setParams(scs3);
        scs2.put(0, ir2);
        byte[] data65521_2 = app.util3.AppUtils.encodeEntries(scs2);
        p65521_2.setMessage(data65521_2, 20481, data65521_2.length + 16);
        sendPacket(p65521_2);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void sendDeviceInfo(EventMusicStart event) {
        byte rpt2 = sessionId;
        AudioParams avts = state.audioParams;
        PacketBuilder p65521_3 = new PacketBuilder();
        p65521_3.sessionId = rpt2;

        HashMap scs = new HashMap();
        Iap2StructParam destStru17 = new Iap2StructParam(1);
        HashMap scs2 = new HashMap();
        scs2.put(0, new Iap2ShortParam((short) 2));
        scs2.put(1, new Iap2LongParam(0, 0L));
        scs2.put(7, new Iap2StringParam(avts.source));
        scs2.put(8, new Iap2StringParam(""));
        scs2.put(16, new Iap2StringParam(avts.target));
        destStru17.setParams(scs2);
        scs.put(0, destStru17);

        byte[] data65521_3 = app.util3.AppUtils.encodeEntries(scs);
        p65521_3.setMessage(data65521_3, 20481, data65521_3.length + 16);
        sendPacket(p65521_3);

        byte destSeq = sessionId;
        PacketBuilder p65521_4 = new PacketBuilder();
        p65521_4.sessionId = destSeq;

        HashMap scs3 = new HashMap();
        Iap2StructParam destStru18 = new Iap2StructParam(1);
        HashMap scs4 = new HashMap();
        scs4.put(14, new Iap2BoolParam(false));
        scs4.put(13, new Iap2BoolParam(true));

        destStru18.setParams(scs4);

        scs3.put(0, destStru18);
        byte[] data65521_4 = app.util3.AppUtils.encodeEntries(scs3);
        p65521_4.setMessage(data65521_4, 20481, data65521_4.length + 16);
        sendPacket(p65521_4);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onIapFileRequest(ThumbnailEvent event) {
        if (!this.running.get()) return;
        if (!keyValid) return;
        if (resending.get()) return;

        synchronized (this.pendingRequests) {
            try {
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

    @Override
    public final void doStart(final AudioSender audioSender) {
        this.initDataReceived = false;
        this.initStartTime = SystemClock.elapsedRealtime();
        AppUtils.debug("", "IapInitData Check Start At:" + this.initStartTime);
        Single<Long> initTimer = Single.timer(15L, TimeUnit.SECONDS, Schedulers.computation()).subscribeOn(Schedulers.io());
        AuthTimeoutTask initTimeout = new AuthTimeoutTask(this, 0);
        initTimer.map(initTimeout).subscribe(new IntCallback(25), new IntCallback(26));

        new Thread(new IapWorker(this, 0)).start();
        new Thread(new IapWorker(this, 1)).start();
        new Thread(new IapWorker(this, 2)).start();
        AppUtils.info("", "iap read/write loop start");
    }

    public abstract int resendPacket(PacketBuilder pb);

    public final void sendPacket(PacketBuilder pb) {
        if (!this.running.get()) return;
        if (pb.data != null && pb.data.length >= 9) {
            this.outgoingQueue.offer(pb);
        }
    }

    public final void sendUrgentPacket(PacketBuilder p) {
        if (!this.running.get()) return;
        p.urgent = true;
        this.outgoingQueue.offer(p);
    }

    public final void onAuthSucceeded() {
        this.authSucceeded = true;
        AppUtils.info("iap authSucceed received", "");
        long v3 = SystemClock.elapsedRealtime();
        long v0 = v3 - this.authStartTime;
        if (v0 > 5000L) {
            StringBuilder sb = new StringBuilder();
            sb.append("Long AuthData received at:").append(v3).append(" used:").append(v3 - this.authStartTime).append(" mills");
            AppUtils.warn("", sb.toString());
        }
    }

    public final boolean acknowledgePending(byte msgId) {
        boolean found = false;
        synchronized (this.pendingRequests) {
            try {
                Iterator iterator = this.pendingRequests.iterator();
                do {
                    if (!iterator.hasNext()) break;
                    PendingRequest req = (PendingRequest) iterator.next();
                    if (req.msgId == msgId) {
                        req.state = 2;
                        byte sid = sessionId;
                        PacketBuilder p = PacketBuilder.ofTitle(req.title, sid);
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

    public final void handlePacket(PacketBuilder pb) {
        byte[] data = pb.data;
        if (data == null) {
            return;
        }

        // link detect sequence from the accessory
        if (data.length >= 6 && data[0] == -1 && data[1] == 85 && data[2] == 2 && data[3] == 0 && data[4] == -18 && data[5] == 16) {
            sendSeq = -106;
            if (MainApplication.isDebugEnabled(connectService)) {
                AppUtils.debug("", "DETECT IN");
            }
            this.initDataReceived = true;
            PacketBuilder sention = new PacketBuilder();
            byte[] initData = new byte[6];
            System.arraycopy(InitPackets.initPacket, 0, initData, 0, 6);
            sention.data = initData;
            sendUrgentPacket(sention);
            long v4 = SystemClock.elapsedRealtime();
            long v0 = v4 - this.initStartTime;
            if (v0 > 5000L) {
                AppUtils.warn("", "Long IapInitData received at:" + v4 + " used:" + (v4 - this.initStartTime) + " mills");
            }
            AppUtils.info("iap initData received", "");
            this.authSucceeded = false;
            this.authStartTime = SystemClock.elapsedRealtime();
            AppUtils.debug("", "AuthData check start at:" + this.authStartTime);
            Single<Long> authTimer = Single.timer(20L, TimeUnit.SECONDS, Schedulers.computation()).subscribeOn(Schedulers.io());
            AuthTimeoutTask authTimeout = new AuthTimeoutTask(this, 1);
            authTimer.map(authTimeout).subscribe(new IntCallback(23), new IntCallback(24));
            return;
        }
        byte rpt3 = (byte) 0;
        if (data != null && data.length >= 6) {
            rpt3 = data[5];
        }

        if (pb.isSync()) {
            if (MainApplication.isDebugEnabled(connectService)) {
                AppUtils.debug("", "SYNC IN");
            }
            byte[] syncData = pb.data;
            chunkSize = (syncData[11] & 255) << 8 | (syncData[12] & 255);

            int payloadLen = syncData.length - 20;
            if (payloadLen > 0) {
                byte[] paramData = new byte[payloadLen];
                System.arraycopy(syncData, 19, paramData, 0, payloadLen);

                int size = paramData.length - 2;
                for (int i = 0; i < size; i = i + 3) {
                    int type = paramData[i + 1];
                    if (type == 1) {
                        keyId = paramData[i];
                        int ver = paramData[i + 2];
                        protocolVersion = ver;
                        keyValid = true;
                    } else if (type == 0) {
                        pendingFlag = paramData[i];
                    } else if (type == 2) {
                        byte b1 = paramData[i];
                    }
                }
            }

            PacketBuilder syncAck = PacketBuilder.ofRawPacket(rpt3, pb.data);
            byte nextSeq;
            synchronized (this) {
                nextSeq = (byte) (sendSeq + 1);
                sendSeq = nextSeq;
            }
            lastSentSeq = nextSeq;
            byte[] ackData = syncAck.data;
            ackData[5] = nextSeq;
            ackData[8] = PacketBuilder.checksum(ackData, 8, 0);
            sendUrgentPacket(syncAck);
            return;
        }

        // EAK: the peer asks for the listed sequence numbers again
        byte[] packetData = pb.data;
        if (packetData.length > 10 && (packetData[4] & 32) > 0) {
            synchronized (this.sentMessages) {
                this.resending.set(true);
                try {
                    int count = pb.data.length - 10;
                    for (int i = 0; i < count; i = i + 1) {
                        byte seq = pb.data[i + 9];
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("EAK IN, toResendSeq:").append((int) seq);
                        AppUtils.warn("", sb2.toString());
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

        this.sessionId = rpt3;
        if (pb.isAck()) {
            if (!this.ackSent) {
                byte ackSeq = 0;
                if (pb.data != null && pb.data.length >= 7) {
                    ackSeq = pb.data[6];
                }
                if (ackSeq == this.lastSentSeq) {
                    PacketBuilder ack = new PacketBuilder();
                    ack.sessionId = rpt3;
                    ack.setMessageId(0x1d00);
                    sendPacket(ack);
                    this.ackSent = true;
                }
            }
            return;
        }

        if (pb.data.length > 7 && this.keyValid && pb.data[7] == this.keyId) {
            int type = pb.data[10];
            if (type == 1) {
                byte seq = pb.data[9];
                if (!sendChunked(rpt3, seq)) {
                    sendUrgentPacket(PacketBuilder.ofAck(rpt3));
                }
                return;
            }
            if (type == 5) {
                byte seq = pb.data[9];
                if (!acknowledgePending(seq)) {
                    sendUrgentPacket(PacketBuilder.ofAck(rpt3));
                }
                return;
            }
            if (type == 2) {
                byte seq = pb.data[9];
                acknowledgePending(seq);
                PacketBuilder cmd = PacketBuilder.ofCommand(rpt3, pb.data[9], this.keyId);
                sendPacket(cmd);
                return;
            }
        }

        if (pb.data.length <= 9) {
            return;
        }

        int command = pb.getStatus();
        switch (command) {
            case 7425: {
                HashMap idMap = pb.parseParams();
                try {
                    byte[] componentData = (byte[]) idMap.get(18);
                    if (componentData != null) {
                        HashMap componentMap = app.util3.AppUtils.parseMessageMap(componentData, 0, componentData.length);
                        this.state.getComponentFlags().put(app.util3.AppUtils.readUnsignedShort((byte[]) componentMap.get(0)), (int) ((byte[]) componentMap.get(2))[0]);
                    }
                } catch (Throwable th) {
                    AppUtils.exception(th, "");
                }
                try {
                    byte[] locationData = (byte[]) idMap.get(22);
                    if (locationData != null) {
                        HashMap locationMap = app.util3.AppUtils.parseMessageMap(locationData, 0, locationData.length);
                        LocalConfig config = MainApplication.getLocalConfig(connectService);
                        config.setGpggaNoObserve(locationMap.get(17) != null);
                        config.setGprmsNoObserve(locationMap.get(18) != null);
                        config.setVehicleSpeed(locationMap.get(20) != null);
                    }
                } catch (Throwable th) {
                    AppUtils.exception(th, "");
                }
                try {
                    byte[] idData = (byte[]) idMap.get(6);
                    if (idData != null) {
                        this.supportedIds = new int[idData.length / 2];
                        for (int i4 = 0; i4 < idData.length - 1; i4 += 2) {
                            int id = (idData[i4] & 255) << 8 | (idData[i4 + 1] & 255);
                            this.supportedIds[i4 / 2] = id;
                        }
                    }
                } catch (Throwable th4) {
                    AppUtils.exception(th4, "");
                }
                try {
                    byte[] featureData = (byte[]) idMap.get(7);
                    if (featureData != null) {
                        this.featureIds = new int[featureData.length / 2];
                        for (int i4 = 0; i4 < featureData.length - 1; i4 += 2) {
                            int id = (featureData[i4] & 255) << 8 | (featureData[i4 + 1] & 255);
                            this.featureIds[i4 / 2] = id;
                        }
                    }
                } catch (Throwable th5) {
                    AppUtils.exception(th5, "");
                }
                try {
                    if (idMap.get(2) != null) {
                        DeviceInfo mi = this.state.getDeviceInfo();
                        byte[] manuData = (byte[]) idMap.get(2);
                        mi.setManufacturer(new Iap2StringParam(manuData).getValue());
                    }
                    if (idMap.get(1) != null) {
                        DeviceInfo mi = this.state.getDeviceInfo();
                        byte[] modelData = (byte[]) idMap.get(1);
                        mi.setModel(new Iap2StringParam(modelData).getValue());
                        StringBuilder sb = new StringBuilder();
                        sb.append("manufacturer:").append(this.state.getDeviceInfo().getManufacturer());
                        sb.append(" model:").append(this.state.getDeviceInfo().getModel());
                        AppUtils.debug("", sb.toString());
                    }
                } catch (Throwable th6) {
                    AppUtils.exception(th6, "");
                }

                PacketBuilder featurePacket = new PacketBuilder();
                featurePacket.sessionId = rpt3;
                featurePacket.setMessageId(7426);
                sendPacket(featurePacket);
                if (this.firstBatch) {
                    this.firstBatch = false;
                    if (this.supportedIds != null) {
                        for (int id : this.supportedIds) {
                            if (id == 0xaa06) {
                                PacketBuilder pingPacket = PacketBuilder.ofPing(rpt3);
                                sendPacket(pingPacket);
                                return;
                            }
                        }
                    }
                    PacketBuilder featurePacket2 = new PacketBuilder();
                    featurePacket2.sessionId = rpt3;
                    featurePacket2.setMessageId(0xaa00);
                    sendPacket(featurePacket2);
                }
                break;
            }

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
                sendUrgentPacket(PacketBuilder.ofAck(rpt3));
                break;

            case 16724:
                sendPacket(PacketBuilder.ofDeviceInfo(rpt3, this.state.getCallInfo()));
                break;

            case 16727:
                sendPacket(PacketBuilder.ofCommunicationsUpdate(rpt3));
                break;

            case 16731: {
                HashMap acceptMap = pb.parseParams();
                byte action = ((byte[]) acceptMap.get(0))[0];
                Iap2StringParam.decode((byte[]) acceptMap.get(1));
                MainApplication.eventBus.post(new NavBarToggleEvent());
                sendUrgentPacket(PacketBuilder.ofAck(rpt3));
                break;
            }

            case 16732:
                MainApplication.eventBus.post(new NavBarActionEvent());
                sendUrgentPacket(PacketBuilder.ofAck(rpt3));
                break;

            case 16752:
                sendPacket(PacketBuilder.ofListUpdate(rpt3));
                break;

            case 19456: {
                PacketBuilder macPb = PacketBuilder.ofMusicApp(rpt3, true);
                sendPacket(macPb);
                break;
            }

            case 19459: {
                PacketBuilder dnPacket = PacketBuilder.ofCarName(Iap2StringParam.decode((byte[]) pb.parseParams().get(0)), rpt3);
                sendPacket(dnPacket);
                break;
            }

            case 19969:
                sendPacket(PacketBuilder.ofComponentStatus(rpt3));
                break;

            case 19971: {
                byte[] macData = (byte[]) pb.parseParams().get(0);
                if (macData != null && macData.length >= 1) {
                    PacketBuilder macPb2 = PacketBuilder.ofData(rpt3, macData);
                    sendPacket(macPb2);
                } else {
                    AppUtils.warn("", "bluetoothTransportComponentIdentifier is NULL");
                }
                break;
            }

            case 20480:
                try {
                    HashMap black = pb.parseParams();
                    byte[] blackData = (byte[]) black.get(1);
                    Iap2StructParam ir3 = null;
                    if (blackData != null) {
                        ir3 = PacketBuilder.buildShortParams(app.util3.AppUtils.parseMessageMap(blackData, 0, blackData.length), this.state.audioParams);
                    }
                    byte[] otherBlack = (byte[]) black.get(0);
                    Iap2StructParam ir4 = null;
                    byte newMsgId = 0;
                    HashMap otherBlackMap = null;
                    if (otherBlack != null) {
                        otherBlackMap = app.util3.AppUtils.parseMessageMap(otherBlack, 0, otherBlack.length);
                        if (otherBlackMap.containsKey(26)) {
                            synchronized (this) {
                                msgId = (byte) (msgId + 1);
                                if ((byte) msgId == 0) {
                                    msgId = -128;
                                }
                                newMsgId = msgId;
                            }
                        }
                        ir4 = PacketBuilder.buildFullParams(otherBlackMap, this.state.getMediaInfo(), newMsgId);
                    }

                    HashMap blackScs = new HashMap();
                    int idx = 0;
                    if (ir3 != null) {
                        blackScs.put(0, ir3);
                        idx = 1;
                    }
                    if (ir4 != null) {
                        blackScs.put(idx, ir4);
                    }

                    PacketBuilder blackPacket = new PacketBuilder();
                    blackPacket.setSession(rpt3);
                    byte[] blackData2 = app.util3.AppUtils.encodeEntries(blackScs);
                    blackPacket.setMessage(blackData2, 20481, app.util3.AppUtils.offsetBy16(blackData2.length));
                    sendPacket(blackPacket);

                    if (otherBlackMap != null && otherBlackMap.containsKey(26)) {
                        PacketBuilder timePacket = PacketBuilder.ofTimestamp(sessionId, newMsgId, 0L, protocolVersion, keyId);
                        sendPacket(timePacket);
                    }
                } catch (Exception e4) {
                    AppUtils.exception(e4, "");
                }
                break;

            case 20992: {
                HashMap typeMap = pb.parseParams();
                if (typeMap != null && typeMap.get(0) != null) {
                    byte[] typeData = (byte[]) typeMap.get(0);
                    sendPacket(PacketBuilder.ofLevel(rpt3, app.util3.AppUtils.makeShort(typeData[1], typeData[0])));
                }
                break;
            }

            case 26624:
                try {
                    HashMap ack2Map = pb.parseParams();
                    int gid = app.util3.AppUtils.readUnsignedShort((byte[]) ack2Map.get(0));
                    Integer isListen = (Integer) this.state.listenStates.get(gid);
                    if (isListen != null && isListen == 1) {
                        this.state.listenPayloads.put(gid, app.util3.AppUtils.toPayload((byte[]) ack2Map.get(4)));
                    }
                } catch (Throwable th) {
                    AppUtils.error("", th);
                }
                sendUrgentPacket(PacketBuilder.ofAck(rpt3));
                break;

            case 26626:
                try {
                    HashMap ackMap = pb.parseParams();
                    byte[] sliceData = (byte[]) ackMap.get(1);
                    int sliceId = app.util3.AppUtils.readUnsignedShort((byte[]) ackMap.get(0));
                    MainApplication.eventBus.post(new ByteSlice(sliceData, sliceId));
                } catch (Exception e2) {
                    AppUtils.exception(e2, "");
                }
                sendUrgentPacket(PacketBuilder.ofAck(rpt3));
                break;

            case 41217:
                sendUrgentPacket(PacketBuilder.ofAck(rpt3));
                sendPacket(PacketBuilder.ofStatusReply(rpt3));
                break;

            case 43521: {
                File cacheDir;
                String absolutePath;
                String algName = null;
                try {
                    HashMap sigMap = pb.parseParams();
                    if (sigMap != null) {
                        byte[] sigData = (byte[]) sigMap.get(0);
                        if (sigData != null) {
                            cacheDir = this.connectService.getCacheDir();
                            absolutePath = new File(cacheDir, "accessory_x509").getAbsolutePath();
                            app.util3.AppUtils.writeBytesFile(absolutePath, sigData);

                            FileInputStream fis = null;
                            try {
                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                fis = new FileInputStream(absolutePath);
                                X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
                                algName = cert.getSigAlgName();
                            } catch (CertificateException e) {
                            } catch (Throwable th3) {
                                if (fis != null) {
                                    fis.close();
                                }
                                throw th3;
                            }
                            if (fis != null) {
                                fis.close();
                            }
                        }
                    }
                } catch (Exception e3) {
                    AppUtils.exception(e3, "");
                }

                PacketBuilder sigPacket = PacketBuilder.ofSignature(algName, rpt3);
                sendPacket(sigPacket);
                break;
            }

            case 43523: {
                if (!this.accessoryNotified && this.state.sessionMode == 1) {
                    this.accessoryNotified = true;
                    MainApplication.eventBus.post(new EventReset());
                }
                PacketBuilder ack43525 = new PacketBuilder();
                ack43525.sessionId = rpt3;
                ack43525.setMessageId(43525);
                this.sendPacket(ack43525);

                this.sendPacket(PacketBuilder.ofUuid(rpt3));

                PacketBuilder p22274 = new PacketBuilder();
                p22274.sessionId = rpt3;
                p22274.setMessageId(22274);
                this.sendPacket(p22274);

                this.sendPacket(PacketBuilder.ofFlagOff(rpt3));
                this.sendPacket(PacketBuilder.ofNetworkId(rpt3));
                this.sendPacket(PacketBuilder.ofLanguage(rpt3));
                this.sendPacket(PacketBuilder.ofAppId(rpt3));
                this.sendPacket(PacketBuilder.ofReadyNotice(rpt3));
                this.onAuthSucceeded();
                break;
            }

            case 43526: {
                PacketBuilder certRequest = new PacketBuilder();
                certRequest.sessionId = rpt3;
                certRequest.setMessageId(43520);
                sendPacket(certRequest);
                break;
            }

            case 44544:
                replyWithProperties(rpt3, pb);
                break;

            case 44547:
                sendUrgentPacket(PacketBuilder.ofAck(rpt3));
                break;

            case 65531:
                try {
                    if (!this.state.ignoreNames) {
                        HashMap textMap = pb.parseParamList();
                        for (Integer key : (Set<Integer>) textMap.keySet()) {
                            byte[] textData = (byte[]) textMap.get(key.intValue());
                            if (textData != null && textData.length > 0) {
                                String text = Iap2StringParam.decode(textData);
                                this.manager.handleText(text);
                            }
                        }
                    }
                    sendUrgentPacket(PacketBuilder.ofAck(rpt3));
                } catch (Exception e10) {
                    AppUtils.exception(e10, "");
                }
                break;

            default:
                AppUtils.notice("", String.format("", pb.getStatus()));
                break;
        }
    }

    public final void replyWithProperties(byte rpt, PacketBuilder pb) {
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
                        BatteryManager m = (BatteryManager) this.connectService.getSystemService("batterymanager");
                        map.put(6, new Iap2IntParam(m.getIntProperty(4)));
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
            p.sessionId = rpt;
            byte[] data = app.util3.AppUtils.encodeEntries(item);
            p.setMessage(data, 44545, data.length + 16);
            sendPacket(p);
        }
    }

    // splits the pending payload into pieces of (chunkSize - 12) bytes
    public final boolean sendChunked(byte rpt, byte seq) {
        int maxChunk = this.chunkSize - 12;
        byte[] payload = (byte[]) this.pendingData.get(seq);
        if (payload == null || payload.length == 0) {
            PacketBuilder p = PacketBuilder.ofPayload(rpt, seq, null, true, false, false, this.keyId);
            sendPacket(p);
            return true;
        }

        if (maxChunk <= 0) {
            AppUtils.warn("", "invalid chunk size:" + this.chunkSize);
            return false;
        }

        int numFullChunks = payload.length / maxChunk;
        int totalChunks = payload.length % maxChunk == 0 && numFullChunks > 0 ? numFullChunks : numFullChunks + 1;
        if (totalChunks == 1) {
            PacketBuilder p = PacketBuilder.ofPayload(rpt, seq, payload, true, false, false, this.keyId);
            sendPacket(p);
            return true;
        }

        boolean sent = false;
        for (int i = 0; i < totalChunks; i = i + 1) {
            int len = i < numFullChunks ? maxChunk : payload.length % maxChunk;
            byte[] chunk = new byte[len];
            System.arraycopy(payload, i * maxChunk, chunk, 0, chunk.length);
            PacketBuilder p = PacketBuilder.ofPayload(rpt, seq, chunk, false, i == 0, i == totalChunks - 1, this.keyId);
            sendPacket(p);
            sent = true;
        }
        return sent;
    }

    // handles at most one request in flight or newly started per call
    public static void consumePending(IapSession iapSession) {
        synchronized (iapSession.pendingRequests) {
            try {
                Iterator iterator = iapSession.pendingRequests.iterator();
                while (iterator.hasNext()) {
                    PendingRequest req = (PendingRequest) iterator.next();
                    if (req.state == 2 || req.state == 3) {
                        iterator.remove();
                        iapSession.pendingData.remove(req.msgId);
                    } else if (req.state == 1) {
                        if (Math.abs(SystemClock.elapsedRealtime() - req.timestamp) > 5000L) {
                            req.state = 3;
                            byte sid = iapSession.sessionId;
                            PacketBuilder errorPb = PacketBuilder.ofCommand(sid, req.msgId, iapSession.keyId);
                            iapSession.sendPacket(errorPb);
                        }
                        break;
                    } else if (req.state == 0) {
                        byte newMsgId;
                        synchronized (iapSession) {
                            newMsgId = (byte) (iapSession.msgId + 1);
                            if (newMsgId == 0) {
                                newMsgId = Byte.MIN_VALUE;
                            }
                            iapSession.msgId = newMsgId;
                        }
                        req.msgId = newMsgId;
                        req.timestamp = SystemClock.elapsedRealtime();
                        req.state = 1;
                        iapSession.pendingData.put(newMsgId, req.payload);
                        PacketBuilder p1 = PacketBuilder.ofSetting(iapSession.sessionId, newMsgId);
                        iapSession.sendPacket(p1);
                        PacketBuilder p2 = PacketBuilder.ofTimestamp(iapSession.sessionId, newMsgId,
                                req.payload == null ? 0L : req.payload.length,
                                iapSession.protocolVersion, iapSession.keyId);
                        iapSession.sendPacket(p2);
                        break;
                    }
                }
            } catch (Throwable e) {
                AppUtils.error("", e);
            }
        }
    }
}
