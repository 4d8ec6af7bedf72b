/*
 * Frames move from sendFrame into the queue, and the send thread drains the queue into the native
 * handle that doStart opens and doStop releases. The stopped flag governs both ends: sendFrame
 * drops frames once it is set, and the send loop exits on it. doStart and doStop change the handle
 * under the instance lock.
 */
package app.sender;

import app.di.ComponentGraph;
import app.util.AppUtils;
import app.zenmeren.BaseSession;
import com.alvanor.tool.encrypter.SR;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The screen-video sender (type 110). Encoder output frames are queued by sendFrame and written
 * to the native sender ({@link #nativeHandle}) by the send thread (ConnectionLoop 7) once the
 * SPS/PPS configuration has been passed (VideoFrameListener sets configured).
 */
public final class AudioSender extends BaseSession {
    public long nativeHandle;
    public volatile boolean stopped;
    public volatile boolean configured;
    public Thread sendThread;
    public long sentCount;
    public final LinkedBlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();

    public AudioSender(ComponentGraph graph) {
        super(graph);
    }

    @Override
    public String getTag() {
        return "VideoSender";
    }

    /** Queues a copy of one encoded frame (the codec reuses its buffer). */
    public void sendFrame(ByteBuffer frame) {
        if (stopped) {
            return;
        }
        // Sized to the bytes that remain, and filled from a duplicate so the codec's own buffer
        // keeps its position.
        ByteBuffer copy = ByteBuffer.allocateDirect(frame.remaining());
        copy.put(frame.duplicate());
        // Flipped so the copy reads from 0 up to its length.
        copy.flip();
        frames.offer(copy);
    }

    /** Opens the native sender to the car's video data port (the SETUP reply's dataPort). */
    @Override
    public void doStart(quarenia.AudioSender param) {
        stopped = false;
        synchronized (this) {
            nativeHandle = SR.r(state.getScopedAddress(), state.videoDataPort);
        }
    }

    @Override
    public void doStop(int code) {
        // Set before the interrupt, so the woken send loop sees it and exits; frames still queued
        // are then discarded.
        stopped = true;
        Thread thread = sendThread;
        if (thread != null) {
            thread.interrupt();
        }
        frames.clear();
        synchronized (this) {
            SR.p(nativeHandle);
            nativeHandle = 0;
        }
        // sentCount is not reset in doStart, so the logged total adds up across starts.
        AppUtils.logDebug(getTag(), "sent " + sentCount + " frames, stop " + code);
    }
}
