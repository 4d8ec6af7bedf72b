/*
 * Adds only a tag and two logging hooks to BaseSession. doStart ignores its AudioSender, and
 * doStop appends its code to the log line, so starting and stopping change no state here.
 */
package capture;

import app.di.ComponentGraph;
import app.util.AppUtils;
import app.zenmeren.BaseSession;
import quarenia.AudioSender;

/**
 * The connection's timing session (started on "TimingSessionThread" once the car asks to
 * reconnect). The tree holds no timing exchange for it to run, so it only keeps the session's
 * start/stop accounting.
 */
public final class AudioCapture extends BaseSession {
    public AudioCapture(ComponentGraph graph) {
        super(graph);
    }

    @Override
    public String getTag() {
        // Both hooks read their tag through getTag, so this string labels the start line and the
        // stop line.
        return "TimingSession";
    }

    @Override
    public void doStart(AudioSender param) {
        AppUtils.logDebug(getTag(), "timing session started");
    }

    @Override
    public void doStop(int code) {
        AppUtils.logDebug(getTag(), "timing session stopped " + code);
    }
}
