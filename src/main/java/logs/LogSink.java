/*
 * Two entry points, so callers without an exception never need to pass null.
 */
package logs;

import java.util.logging.Level;

/**
 * Receives java.util.logging records as level, message and optional throwable.
 */
public interface LogSink {
    void log(Level level, String msg);

    void logThrowable(Level level, String msg, Throwable thr);
}
