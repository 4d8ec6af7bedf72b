package com.alvanor.lanberex.conn.session.audio;

import android.os.SystemClock;

import quarenia.AudioSender;

import app.audio.AudioRecorder;

import app.zenmeren.BaseSession;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.tool.encrypter.SR;

import app.di.ComponentGraph;

import app.sls.ErrorCodeException;

import org.greenrobot.eventbus.Subscribe;

import model.AudioSessionStartEvent;
import app.model.IndexedSetNode;
import model.StatusPollEvent;

import app.jalbevia.SystemUtils;

import app.tasks.ConnectionLoop;

import app.util.AppUtils;

public final class MainAudioSendSession extends BaseSession {

    public final String sessionType;
    public AudioRecorder recorder;
    /**
     * 0 means nothing started or already stopped. doStart treats 0 as failure, and doStop resets
     * it to 0.
     */
    public long handle = 0;

    public MainAudioSendSession(ComponentGraph componentGraph, String sessionType) {
        super(componentGraph);
        this.state = componentGraph.sessionStateProvider.get();
        this.connectService = componentGraph.serviceProvider.get();
        this.manager = componentGraph.controllerProvider.get();
        this.sessionType = sessionType;
    }

    @Override
    public final String getTag() {
        return "AS07240345";
    }

    @Subscribe(priority = 20)
    public void onPhoneStateEvent(IndexedSetNode event) {
        int index = event.index;
        // Only phone-state index 100 ends the session, with reason 800002. Other indexes are
        // ignored.
        if (index != 100) {
            return;
        }
        stop(800002);
    }

    @Subscribe
    public void onStatusPoll(StatusPollEvent event) {
        long[] status;
        // Reads handle under the same lock as doStart and doStop, so it sees a consistent value.
        synchronized (this) {
            status = running.get() ? SR.z11(handle) : null;
        }
        if (status != null) {
            SystemClock.uptimeMillis();
            throw null;
        }
    }

    @Override
    public final synchronized void doStart(AudioSender sender) {
        char channels = 1;
        switch (sessionType) {
            case "media":
                channels = 2;
                break;
            default:
                break;
        }
        // Non-media types return here, before any recorder, display event or handle exists.
        if (!sessionType.equals("media")) {
            AppUtils.logTrace("MainAudioSendSession", "MainAudioSendSession Must TYPE_MEDIA");
            return;
        }
        recorder = new AudioRecorder(state.audioRate, state.port);
        SystemUtils.postDisplayEvent(3, false);
        MainApplication.eventBus.post(new AudioSessionStartEvent());
        // channels << 1 gives 2 for mono and 4 for stereo. Only "media" reaches this line, so the
        // value is always 4.
        handle = SR.u(state.getScopedAddress(),
                state.audioDataPort, state.audioRate, channels << 1, recorder.bufferSize, recorder.frameSize, this);
        // A zero handle is reported and the session is stopped with -300005. No loop thread
        // starts.
        if (handle == 0) {
            AppUtils.reportError(new ErrorCodeException(-300005, getTag()));
            stop(-300005);
        } else {
            Thread thread = new Thread(new ConnectionLoop(3, this));
            thread.start();
        }
    }

    @Override
    public final synchronized void doStop(int reason) {
        SR.p(handle);
        // A repeated stop then passes 0, not the old value.
        handle = 0;
        // The recorder is nulled below, so a second stop skips this block. Display event 3 is set
        // back to true, matching the false set in doStart.
        if (sessionType.equals("media") && recorder != null) {
            SystemUtils.postDisplayEvent(3, true);
            Thread thread = new Thread(new ConnectionLoop(2, recorder));
            thread.start();
            AppUtils.logDebug("MAR07240508", "a_r stop");
            recorder = null;
        }
    }
}
