/*
 * Owns a native handle opened by SR.u1 in doStart, which then starts two QuareNiaTask threads
 * (modes 0 and 1) on it and asks the AudioSender to start the socket transfer. doStop passes the
 * handle to SR.u2 and resets it to 0. bufferDuration and mode are set by SpecialAudioStreamSession
 * before start, and both doStart and doStop synchronize on the instance.
 */
package quarenia;

import com.alvanor.tool.encrypter.SR;

import app.zenmeren.BaseSession;

import app.di.ComponentGraph;

import app.util.AppUtils;

public final class ReceiveAudioSession extends BaseSession {
    public long bufferDuration;
    public AudioSender listener;
    public int mode;
    /**
     * 0 means no handle is open; u1 results that are 0 or less count as failure.
     */
    public long nativeHandle = 0;
    public long lastReceiveTime = 0;

    public ReceiveAudioSession(ComponentGraph componentGraph) {
        super(componentGraph);
    }

    @Override
    public final String getTag() {
        return "ReceiveAudioFromCarSession";
    }

    @Override
    public final synchronized void doStart(AudioSender audioSender) {
        this.listener = audioSender;
        String userName = this.state.userId;
        // The interface suffix is removed from userId: "%usb0" when sessionId is 1, otherwise
        // "%wlan0". A new port is allocated and stored in state.inputDataPort before the native call.
        this.nativeHandle = SR.u1(userName.replace(this.state.sessionId == 1 ? "%usb0" : "%wlan0", ""), this.state.inputDataPort = this.state.allocatePort(), this.bufferDuration, this.mode);
        // On failure no threads start; the owning session is stopped with -500002, or nothing
        // happens when no listener is set.
        if (this.nativeHandle <= 0) {
            if (this.listener != null) {
                AudioSender listener = this.listener;
                SpecialAudioStreamSession.reportError(listener.session, new Exception("Native AudioJitterManager Start Failed"), -500002);
                return;
            }
            return;
        }
        // The threads start only once the handle is valid, and the socket transfer is started
        // after them.
        new Thread(new QuareNiaTask(this, 0)).start();
        new Thread(new QuareNiaTask(this, 1)).start();
        if (this.listener != null) {
            this.listener.startSocketTransfer();
        }
    }

    @Override
    public final synchronized void doStop(int code) {
        // The handle is passed to u2 even if it is already 0.
        SR.u2(this.nativeHandle);
        this.nativeHandle = 0;
        AppUtils.logDebug("ReceiveAudioFromCarSession", "stoped");
    }
}
