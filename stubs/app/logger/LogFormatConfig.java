package app.logger;

/**
 * Stand-in for the console logger library's format settings (not served): thread line on or off,
 * stack frames shown, the tag and the output the console adapter writes to.
 */
public class LogFormatConfig {
    public boolean showThreadInfo = true;
    public int methodCount = 2;
    public int methodOffset = 0;
    public String tag = "PRETTY_LOGGER";
    public LogOutput logStrategy;

    public LogFormatConfig() {
    }

    public LogFormatConfig(LogFormatConfig other) {
        this.showThreadInfo = other.showThreadInfo;
        this.methodCount = other.methodCount;
        this.methodOffset = other.methodOffset;
        this.tag = other.tag;
        this.logStrategy = other.logStrategy;
    }
}
