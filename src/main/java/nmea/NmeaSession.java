/*
 * Writes NMEA sentences to a stream that is opened when first needed. Start only resets the flags,
 * openOutput opens the stream, and stop closes it. Opening and closing are synchronized on the
 * session, so they cannot interleave. output is volatile, so other threads see its current value
 * without taking the lock.
 */
package nmea;

import app.di.ComponentGraph;
import app.jalbevia.DevicePaths;
import app.util.AppUtils;
import app.zenmeren.BaseSession;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import quarenia.AudioSender;

/**
 * Passes the car's GPS sentences ($GPGGA/$GPRMC, CarConnectionController.sendNmeaSentence) to the
 * box's NMEA sink, a device or file named by {@link #outputPath}.
 */
public final class NmeaSession extends BaseSession {
    /** Where the sentences go: the box's GPS device, under the device root (DevicePaths). */
    public static String outputPath = "/dev/ttyGPS";

    public volatile boolean active;
    public volatile boolean fixAcquired;
    public volatile OutputStream output;

    public NmeaSession(ComponentGraph graph) {
        super(graph);
    }

    @Override
    public String getTag() {
        return "NmeaSession";
    }

    @Override
    public void doStart(AudioSender param) {
        // Each start clears fixAcquired, so a fix from an earlier session never carries over.
        fixAcquired = false;
        active = true;
    }

    /** Opens the sink; a failure leaves output null so the next sentence tries again. */
    public synchronized void openOutput() {
        if (output != null) {
            return;
        }
        try {
            output = new FileOutputStream(DevicePaths.path(outputPath));
        } catch (IOException e) {
            AppUtils.logThrowableWithTag(e, getTag());
        }
    }

    @Override
    public synchronized void doStop(int code) {
        active = false;
        // The stream is detached before it is closed, so a later openOutput creates a fresh one;
        // output stays null even if close fails.
        OutputStream os = output;
        output = null;
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                AppUtils.logThrowableWithTag(e, getTag());
            }
        }
    }
}
