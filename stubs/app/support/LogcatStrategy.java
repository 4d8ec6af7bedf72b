package app.support;

import android.util.Log;

import app.logger.LogOutput;

/**
 * Stand-in for the console logger library's logcat output (not served): writes each line through
 * android.util.Log. The int is the selector of the class R8 merged it into; it changes nothing.
 */
public class LogcatStrategy implements LogOutput {
    public LogcatStrategy(int kind) {
    }

    @Override
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag == null ? "NO_TAG" : tag, message);
    }
}
