/*
 * Runs one of two loops for a ReceiveAudioSession, chosen by mode, at audio thread priority. Mode
 * 0 repeatedly passes the bytes returned by SR.u4 on the session's native handle to the session's
 * AudioSender while the session runs. Any other mode makes a single SR.u3 call on the same handle.
 */
package quarenia;

import android.os.Process;
import android.os.SystemClock;

import app.util.AppUtils;

import com.alvanor.tool.encrypter.SR;

public final class QuareNiaTask implements Runnable {
    public final int mode;
    public final ReceiveAudioSession session;

    public QuareNiaTask(ReceiveAudioSession receiveAudioSession, int mode) {
        this.mode = mode;
        this.session = receiveAudioSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ReceiveAudioSession session = this.session;
        switch (this.mode) {
            case 0:
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                while (session.running.get()) {
                    try {
                        synchronized (this) {
                            byte[] bytes = SR.u4(session.nativeHandle);
                            // The timestamp is taken after each call and drives the pacing below.
                            session.lastReceiveTime = SystemClock.elapsedRealtime();
                            session.listener.sendAudio(bytes);
                        }
                    } catch (Exception e) {
                        AppUtils.logThrowableWithTag(e, "ReceiveAudioFromCarSession");
                    }
                    // The loop sleeps in 1 ms steps until 10 ms have passed since the last
                    // receive, so a call returning at t=100 allows the next one no earlier than
                    // t=110.
                    while (SystemClock.elapsedRealtime() - session.lastReceiveTime < 10) {
                        try {
                            Thread.sleep(1);
                        } catch (Exception e) {
                            AppUtils.logThrowableWithTag(e, "ReceiveAudioFromCarSession");
                        }
                    }
                }
                return;
            default:
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                // Every mode other than 0 lands here.
                SR.u3(session.nativeHandle);
                return;
        }
    }
}
