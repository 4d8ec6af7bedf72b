/*
 * A BaseSession whose start and stop hooks only write a debug log under its tag; doStart ignores
 * the AudioSender it is given, and doStop puts its code into the log line.
 */
package usbsession;

import app.di.ComponentGraph;
import app.util.AppUtils;
import app.zenmeren.BaseSession;
import quarenia.AudioSender;

/**
 * The USB accessory bulk-reader session (the controller's bulkReader, started on a location
 * update over USB). The tree holds no bulk transfer for it to run, so it only keeps the session's
 * start/stop accounting.
 */
public final class AccessoryBulkReader extends BaseSession {
    public AccessoryBulkReader(ComponentGraph graph) {
        super(graph);
    }

    @Override
    public String getTag() {
        return "AccessoryBulkReader";
    }

    @Override
    public void doStart(AudioSender param) {
        AppUtils.logDebug(getTag(), "bulk reader started");
    }

    @Override
    public void doStop(int code) {
        // The stop code is appended, e.g. "bulk reader stopped 0".
        AppUtils.logDebug(getTag(), "bulk reader stopped " + code);
    }
}
