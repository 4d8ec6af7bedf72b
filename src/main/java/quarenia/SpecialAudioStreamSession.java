/*
 * The top-level session for one audio type. Its constructor pulls the SessionState, service and
 * controller from the ComponentGraph and configures a nested ReceiveAudioSession with the same
 * providers. doStart starts that receive session with a fresh AudioSender bound to this session,
 * which in turn opens the socket transfer. doStop stops the receive session, then the socket
 * session if one was created. reportError is the shared failure path: it logs, stops with the
 * given code and sets errored.
 */
package quarenia;

import com.alvanor.lanberex.conn.LorlaNorService;

import java.util.concurrent.atomic.AtomicBoolean;

import app.zenmeren.BaseSession;

import app.zenmeren.CarConnectionController;

import app.di.ComponentGraph;

import app.pc.SessionState;

import app.qrcode.SocketSessionOrQrCode;

import app.util.AppUtils;

public final class SpecialAudioStreamSession extends BaseSession {
    public final String audioType;
    /**
     * Set by reportError after stopping, and by AudioSender once the accept thread has started.
     */
    public final AtomicBoolean errored;
    /**
     * Null until AudioSender.startSocketTransfer creates it.
     */
    public SocketSessionOrQrCode socketSession;
    public final ReceiveAudioSession receiveSession;
    public final int priority;

    public SpecialAudioStreamSession(ComponentGraph componentGraph, String audioType, int priority) {
        super(componentGraph);
        this.errored = new AtomicBoolean(false);
        this.socketSession = null;
        this.state = (SessionState) componentGraph.sessionStateProvider.get();
        this.connectService = (LorlaNorService) componentGraph.serviceProvider.get();
        this.manager = (CarConnectionController) componentGraph.controllerProvider.get();
        this.audioType = audioType;
        this.priority = priority;
        // The "speechRecognition" type gets 64 and every other type gets 16; the value reaches
        // SR.u1 through the receive session.
        long bufferDuration = !audioType.equals("speechRecognition") ? 16L : 64L;
        this.receiveSession = new ReceiveAudioSession(componentGraph);
        this.receiveSession.nativeHandle = 0L;
        this.receiveSession.lastReceiveTime = 0L;
        this.receiveSession.state = (SessionState) componentGraph.sessionStateProvider.get();
        this.receiveSession.connectService = (LorlaNorService) componentGraph.serviceProvider.get();
        this.receiveSession.manager = (CarConnectionController) componentGraph.controllerProvider.get();
        this.receiveSession.bufferDuration = bufferDuration;
        // priority also becomes the receive session's mode, which is passed to SR.u1.
        this.receiveSession.mode = priority;
    }

    public static void reportError(SpecialAudioStreamSession specialAudioStreamSession, Exception exc, int code) {
        AppUtils.logThrowableWithTag(exc, "SpecialAudioStreamSession");
        // stop runs with the caller's code before errored is set.
        specialAudioStreamSession.stop(code);
        specialAudioStreamSession.errored.set(true);
    }

    @Override
    public final String getTag() {
        return "SpecialAudioStreamSession";
    }

    @Override
    public final void doStart(AudioSender audioSender) {
        // The passed sender is ignored, and a new AudioSender bound to this session is used
        // instead.
        this.receiveSession.start(new AudioSender(this));
    }

    @Override
    public final void doStop(int code) {
        if (this.receiveSession != null) {
            this.receiveSession.stop(code);
        }
        // If startSocketTransfer never ran, socketSession is null and only the receive session is
        // stopped.
        if (this.socketSession != null) {
            this.socketSession.stop();
        }
    }
}
