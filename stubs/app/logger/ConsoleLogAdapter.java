package app.logger;

/**
 * Stand-in for the console logger library's console adapter (not served): takes every entry and
 * writes it, under the configured tag, through the configured output, with the calling thread's
 * name on its own line first when showThreadInfo is set, and up to methodCount caller frames
 * (skipping methodOffset frames past the logger itself).
 */
public class ConsoleLogAdapter implements LogTarget {
    private final LogFormatConfig config;

    public ConsoleLogAdapter(LogFormatConfig config) {
        this.config = config;
    }

    @Override
    public boolean shouldLog(int priority) {
        return true;
    }

    @Override
    public void log(int priority, String tag, String message) {
        String fullTag = (tag == null || tag.isEmpty() || tag.equals(config.tag)) ? config.tag : config.tag + "-" + tag;
        LogOutput out = config.logStrategy;
        // The library's builder falls back to logcat output when none is set; here nothing is
        // written.
        if (out == null) {
            return;
        }
        if (config.showThreadInfo) {
            out.log(priority, fullTag, "Thread: " + Thread.currentThread().getName());
        }
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int start = 0;
        for (int i = 0; i < trace.length; i++) {
            if (trace[i].getClassName().startsWith("app.logger.") || trace[i].getClassName().equals("app.util.AppUtils")) {
                start = i + 1;
            }
        }
        start += config.methodOffset;
        // The library lists these frames outermost first, with simple class names, inside drawn
        // borders.
        for (int i = 0; i < config.methodCount && start + i < trace.length; i++) {
            StackTraceElement e = trace[start + i];
            out.log(priority, fullTag, e.getClassName() + "." + e.getMethodName() + " (" + e.getFileName() + ":" + e.getLineNumber() + ")");
        }
        out.log(priority, fullTag, message);
    }
}
