/*
 * Keeps the session state and service for its callers and does both kinds of output itself. Each
 * report opens, writes and closes the HID device file, and each key press runs on a new
 * short-lived thread. Failures of either are only logged.
 */
package app.input;

import android.app.Instrumentation;
import app.pc.SessionState;
import app.util.AppUtils;
import com.alvanor.lanberex.conn.LorlaNorService;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Passes the car's input to the box: button actions become key presses ({@link #injector}), raw
 * HID reports of the touch device go to the box's HID input device ({@link #hidDevicePath}).
 */
public final class TouchDispatcher {
    /** The HID input device raw touch reports are written to (a setting). */
    public static String hidDevicePath = "/dev/alvanor_touch";

    public final SessionState state;
    public final LorlaNorService service;
    public final KeyInjector injector = new KeyInjector();

    public TouchDispatcher(SessionState state, LorlaNorService service) {
        this.state = state;
        this.service = service;
    }

    /** Writes one raw HID report. */
    public void send(byte[] report) {
        // The path is read on every call, so a change to hidDevicePath takes effect at the next
        // report.
        try (FileOutputStream out = new FileOutputStream(hidDevicePath)) {
            out.write(report);
        } catch (IOException e) {
            AppUtils.logThrowableWithTag(e, "TouchDispatcher");
        }
    }

    /** Injects key presses (down and up) off the caller's thread. */
    public static final class KeyInjector {
        public void injectKey(int keyCode) {
            new Thread(() -> {
                try {
                    // sendKeyDownUpSync blocks until the key is handled, which is why it runs on
                    // its own thread.
                    new Instrumentation().sendKeyDownUpSync(keyCode);
                } catch (RuntimeException e) {
                    AppUtils.logThrowableWithTag(e, "TouchDispatcher");
                }
            }).start();
        }
    }
}
