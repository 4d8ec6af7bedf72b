package app.logger;

/**
 * Stand-in for the console logger library's CSV format settings (not served): the values a
 * CSV-style formatter is built from. Callers fill what is still null.
 */
public class FormatOptions {
    public Object date;
    public Object dateFormat;
    public Object tag;
    public Object source;
}
