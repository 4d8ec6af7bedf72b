/*
 * Connects a SpecialAudioStreamSession to local-socket clients. startSocketTransfer runs first: it
 * starts main audio, creates the SocketSessionOrQrCode, opens a LocalServerSocket under a
 * timestamped name kept in the SessionState, and hands accepting to a SocketTransferTask thread.
 * sendAudio then writes each audio buffer to every client still marked running, while holding the
 * socket session's lock.
 */
package quarenia;

import android.net.LocalServerSocket;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.pc.SessionState;

import app.qrcode.SocketSessionOrQrCode;

import app.util.AppUtils;

public final class AudioSender {
    public final SpecialAudioStreamSession session;

    public AudioSender(SpecialAudioStreamSession specialAudioStreamSession) {
        this.session = specialAudioStreamSession;
    }

    public final void sendAudio(byte[] audioData) {
        // socketSession stays null until startSocketTransfer creates it, so audio that arrives
        // earlier is dropped.
        SocketSessionOrQrCode socketSession = this.session.socketSession;
        if (socketSession != null) {
            synchronized (socketSession) {
                // The buffer is dropped when the session is inactive, has no clients or the data
                // is null.
                if (socketSession.isActive() && !((List) socketSession.sessions).isEmpty() && audioData != null) {
                    try {
                        Iterator it = ((List) socketSession.sessions).iterator();
                        while (it.hasNext()) {
                            SocketClient socketClient = (SocketClient) it.next();
                            if (socketClient.running.get() && socketClient.output != null) {
                                try {
                                    socketClient.output.write(audioData);
                                } catch (IOException e) {
                                    // A failed write marks only that client as not running, so
                                    // later calls skip it while the other clients still receive
                                    // this buffer.
                                    socketClient.running.set(false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any other exception ends delivery of this buffer and is logged.
                        AppUtils.logThrowableWithTag(e, "SocketTransferSession");
                    }
                }
            }
        }
    }

    public final void startSocketTransfer() {
        SpecialAudioStreamSession specialAudioStreamSession = this.session;
        // Reporting with code 1 stops the session and sets errored.
        if (!specialAudioStreamSession.running.get()) {
            SpecialAudioStreamSession.reportError(specialAudioStreamSession, new Exception("already stop"), 1);
            return;
        }
        // If main audio fails to start, the session is stopped with code -500003.
        if (!specialAudioStreamSession.manager.startMainAudio(specialAudioStreamSession.audioType)) {
            SpecialAudioStreamSession.reportError(specialAudioStreamSession, new Exception("startMainAudio failed"), -500003);
            return;
        }
        // running is checked again after startMainAudio returns, so a stop during that call is
        // caught before any socket is opened.
        if (specialAudioStreamSession.running.get()) {
            specialAudioStreamSession.socketSession = new SocketSessionOrQrCode(specialAudioStreamSession, specialAudioStreamSession.priority);
            SocketSessionOrQrCode socketSession = specialAudioStreamSession.socketSession;
            SessionState sessionState = specialAudioStreamSession.manager.sessionState;
            // Only the call that flips running from false to true opens the server; any other call
            // falls through to the failure report.
            if (((AtomicBoolean) socketSession.running).compareAndSet(false, true)) {
                AppUtils.logDebug("SocketTransferSession", "start");
                // The name is a fixed prefix plus the current milliseconds, so each start gets a
                // fresh socket name.
                sessionState.socketName = "com.alvanor.lanberex.audio.socket" + System.currentTimeMillis();
                try {
                    socketSession.serverSocket = new LocalServerSocket(sessionState.socketName);
                    // A mode 0 task runs the accept loop on its own thread.
                    new Thread(new SocketTransferTask(socketSession, 0)).start();
                    specialAudioStreamSession.errored.set(true);
                    return;
                } catch (IOException e) {
                    AppUtils.logThrowableWithTag(e, "SocketTransferSession");
                    // After a socket failure, the socket session is stopped and the code goes on
                    // to report failure with code 1.
                    socketSession.stop();
                }
            }
            SpecialAudioStreamSession.reportError(specialAudioStreamSession, new Exception("socketTransferSession start failed"), 1);
            return;
        }
        SpecialAudioStreamSession.reportError(specialAudioStreamSession, new Exception("already stop"), 1);
    }
}
