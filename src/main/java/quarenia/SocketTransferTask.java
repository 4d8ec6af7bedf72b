/*
 * Runs one of two loops over a SocketSessionOrQrCode, chosen by mode, while the session is active.
 * Mode 0 accepts LocalSocket connections, sizes their send and receive buffers from the recorder
 * buffer size for the session's sample rate, registers each with addSession and starts a mode 1
 * task for it. Any other mode runs at audio priority and reads from every client still marked
 * running; it drops clients that close or fail, and sleeps briefly when no client was eligible.
 * Each mode 1 task walks the whole client list.
 */
package quarenia;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Process;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

import app.audio.AudioRecorder;

import app.qrcode.SocketSessionOrQrCode;

import app.util.AppUtils;

public final class SocketTransferTask implements Runnable {
    public final int mode;
    public final SocketSessionOrQrCode session;

    public SocketTransferTask(SocketSessionOrQrCode session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SocketSessionOrQrCode session = this.session;
        switch (this.mode) {
            case 0:
                while (session.isActive()) {
                    try {
                        AppUtils.logDebug("SocketTransferSession", "server accept started");
                        // accept blocks until a client connects.
                        LocalSocket socket = ((LocalServerSocket) session.serverSocket).accept();
                        socket.setSendBufferSize(AudioRecorder.getBufferSize(session.sampleRate));
                        socket.setReceiveBufferSize(AudioRecorder.getBufferSize(session.sampleRate));
                        // Activity is checked again after accept because the session may have
                        // stopped while waiting; the late socket is then closed and the loop ends.
                        if (session.isActive()) {
                            SocketSessionOrQrCode.addSession(session, socket);
                            new Thread(new SocketTransferTask(session, 1)).start();
                        } else {
                            socket.close();
                            return;
                        }
                    } catch (IOException e) {
                        // An accept or setup error is logged, and the loop keeps accepting while
                        // the session is active.
                        AppUtils.logThrowableWithTag(e, "SocketTransferSession");
                    }
                }
                return;
            default:
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                // The read buffer has the same size as the socket buffers and is allocated once
                // per thread.
                byte[] buffer = new byte[AudioRecorder.getBufferSize(session.sampleRate)];
                while (session.isActive()) {
                    int handled;
                    synchronized (this) {
                        handled = 0;
                        try {
                            // Each eligible client gets one read per pass.
                            Iterator it = ((List) session.sessions).iterator();
                            while (it.hasNext()) {
                                SocketClient socketClient = (SocketClient) it.next();
                                if (socketClient.running.get() && socketClient.input != null) {
                                    try {
                                        int read = socketClient.input.read(buffer);
                                        if (read > 0) {
                                            SpecialAudioStreamSession specialAudioStreamSession = (SpecialAudioStreamSession) session.owner;
                                            if (specialAudioStreamSession.running.get()) {
                                                specialAudioStreamSession.manager.getClass();
                                            }
                                        } else if (read < 0) {
                                            // The client hung up, so it is no longer eligible.
                                            socketClient.running.set(false);
                                        }
                                    } catch (SocketTimeoutException e) {
                                        // Nothing arrived within the read timeout: the client stays.
                                    } catch (Exception e) {
                                        // Any other read failure marks the client as not running,
                                        // so later passes skip it.
                                        socketClient.running.set(false);
                                    }
                                    // Any eligible client counts as handled, even after a timeout,
                                    // so the sleep is skipped.
                                    handled = 1;
                                }
                            }
                        } catch (Exception e) {
                            AppUtils.logThrowableWithTag(e, "SocketTransferSession");
                        }
                    }
                    // With no eligible client, the loop sleeps 5 ms to avoid spinning, and an
                    // interrupt is ignored.
                    if (handled == 0) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                return;
        }
    }
}
