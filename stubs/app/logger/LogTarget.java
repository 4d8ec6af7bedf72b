package app.logger;

/**
 * Stand-in for the console logger library's adapter interface (not served): a target that decides
 * per priority whether it takes an entry, and takes it.
 */
public interface LogTarget {
    /**
     * The library's adapter check also receives the tag.
     */
    boolean shouldLog(int priority);

    void log(int priority, String tag, String message);
}
