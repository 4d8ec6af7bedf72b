/*
 * Each instance runs one loop on its own thread. The loop ends when its target's running flag
 * clears or its wait is interrupted; for kind 3 it also ends when the recorder is gone or a read
 * returns a negative value.
 */
package app.tasks;

import java.util.concurrent.TimeUnit;

import app.audio.AudioRecorder;
import app.lorlanor.step.BaseStep;
import app.lorlanor.step.ConnectionManager;
import app.sender.AudioSender;
import app.util.AppUtils;
import com.alvanor.lanberex.conn.session.audio.MainAudioSendSession;
import com.alvanor.tool.encrypter.SR;
import java.nio.ByteBuffer;
import torvanix.PostmanSession;

/**
 * The connection's worker threads, chosen by kind: 2 stops an AudioRecorder; 3 feeds the main-audio
 * recorder while its session runs; 5 sends the control session's queued requests in order; 6 is
 * the Postman connection's watch thread; 7 writes queued video frames to the native sender.
 */
public final class ConnectionLoop implements Runnable {
    /**
     * Selects the case in run(); any value other than 2, 3, 5, 6 or 7 throws when run() is called.
     */
    public final int kind;
    /**
     * Cast to the type that kind expects; a mismatch fails with ClassCastException at the cast.
     */
    public final Object target;

    public ConnectionLoop(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                ((AudioRecorder) target).stop();
                return;
            case 3: {
                // The native sender was handed the recorder's buffer in SR.u and reads each chunk
                // from it; this thread keeps the buffer filled while the session runs.
                MainAudioSendSession session = (MainAudioSendSession) target;
                while (session.running.get()) {
                    // Read again on every pass, so clearing the session's recorder ends the loop.
                    AudioRecorder recorder = session.recorder;
                    // A negative read ends the loop even while the session is still running.
                    if (recorder == null || recorder.read() < 0) {
                        return;
                    }
                }
                return;
            }
            case 5: {
                // One request at a time: it waits in receiveQueue for its reply (CommandHandler 1).
                // The wait for the next request is bounded, so the loop ends once the session stops.
                ConnectionManager manager = (ConnectionManager) target;
                try {
                    while (manager.running.get()) {
                        // Example: with no requests queued, each poll returns null after 200 ms
                        // and the loop checks running again, so a stop is noticed within about 200
                        // ms.
                        BaseStep step = (BaseStep) manager.sendQueue.poll(200L, TimeUnit.MILLISECONDS);
                        if (step == null) {
                            continue;
                        }
                        // Queued for its reply before the write, so a reply that arrives right
                        // after the flush already finds its step waiting.
                        manager.receiveQueue.offer(step);
                        manager.channel.writeAndFlush(step.request);
                    }
                } catch (InterruptedException e) {
                    AppUtils.logDebug(manager.getTag(), "send loop interrupted");
                }
                return;
            }
            case 6: {
                // Lives while the Postman connection is open; doStop interrupts it.
                PostmanSession session = (PostmanSession) target;
                try {
                    while (session.running.get() && session.channel != null) {
                        // Checks once a second, so a cleared channel or running flag ends the
                        // thread within that second even without an interrupt.
                        Thread.sleep(1000L);
                    }
                } catch (InterruptedException e) {
                    AppUtils.logDebug(session.getTag(), "connect thread stopped");
                }
                return;
            }
            case 7: {
                AudioSender sender = (AudioSender) target;
                try {
                    while (sender.running.get() && !sender.stopped) {
                        // take() blocks with no timeout, so once stopped is set the loop exits
                        // only when a frame arrives or doStop's interrupt wakes it.
                        ByteBuffer frame = sender.frames.take();
                        // Passes the whole remaining frame, from offset 0, to the native handle
                        // that doStart opened.
                        SR.x1a(frame, 0, frame.remaining(), sender.nativeHandle);
                        // Counted after each write; doStop logs this total.
                        sender.sentCount++;
                    }
                } catch (InterruptedException e) {
                    AppUtils.logDebug(sender.getTag(), "send thread stopped");
                }
                return;
            }
            default:
                // Reached only for an unknown kind; the exception ends this thread.
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}
