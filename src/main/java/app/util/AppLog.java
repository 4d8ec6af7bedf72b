/*
 * Static pass-through to Android's Log.e with the caller's tag; the private constructor leaves the
 * class with no instances.
 */
package app.util;

import android.util.Log;

/**
 * Error-level log lines of the USB and system calls.
 */
public final class AppLog {
    private AppLog() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
