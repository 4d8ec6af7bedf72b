package app.logger;

/**
 * Stand-in for the console logger library's output strategy (not served): where a formatted entry
 * is finally written.
 */
public interface LogOutput {
    void log(int priority, String tag, String message);
}
