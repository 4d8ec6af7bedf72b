package app.logger;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the console logger library's static facade and its printer (not served): an entry
 * is formatted with its arguments (String.format), the throwable's stack trace is appended, and it
 * goes to each attached target that wants its priority. With no target attached nothing is
 * written.
 */
public final class Logger {
    public static final Printer printer = new Printer();

    private Logger() {
    }

    public static void log(String message) {
        printer.log(Log.DEBUG, null, message);
    }

    public static void log(String message, Throwable throwable) {
        printer.log(Log.ERROR, throwable, message);
    }

    public static void info(String message, Object... args) {
        printer.log(Log.INFO, null, message, args);
    }

    public static void error(String message, Throwable throwable) {
        printer.log(Log.ERROR, throwable, message);
    }

    public static final class Printer {
        public final List<LogTarget> adapters = new ArrayList<>();

        public synchronized void log(int priority, Throwable throwable, String message, Object... args) {
            if (message != null && args != null && args.length > 0) {
                message = String.format(message, args);
            }
            if (throwable != null) {
                message = (message == null ? "" : message + " : ") + Log.getStackTraceString(throwable);
            }
            if (message == null || message.isEmpty()) {
                message = "Empty/NULL log message";
            }
            for (LogTarget adapter : adapters) {
                if (adapter.shouldLog(priority)) {
                    // The library passes the tag set for the next entry and checks each adapter
                    // with it; here the tag is always null.
                    adapter.log(priority, null, message);
                }
            }
        }
    }
}
