/*
 * Builds one text record per log call and hands it to the shared client in SlsClientHolder,
 * skipping the send when that client is null. Date, pattern, tag and source are fixed at
 * construction from FormatOptions, and the single Date is reset on each call.
 */
package app.sls;

import app.logger.FormatOptions;

import com.aliyun.sls.android.producer.Log;

import app.logger.LogOutput;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats each entry as "source,time,LEVEL" followed by a line separator and the message,
 * and adds it to the SLS client under the combined tag.
 */
public final class SlsLogFormatter implements LogOutput {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Reused across calls: log sets its time to now instead of allocating a new Date.
     */
    public final Date date;

    public final SimpleDateFormat dateFormat;

    public final String tag;

    public final String source;

    public SlsLogFormatter(FormatOptions options) {
        this.date = (Date) options.date;
        this.dateFormat = (SimpleDateFormat) options.dateFormat;
        this.tag = (String) options.tag;
        this.source = (String) options.source;
    }

    @Override
    public final void log(int priority, String logTag, String msg) {
        String tag = this.tag;
        // Tags combine only when logTag is non-empty and differs from the base tag: base "A" with
        // logTag "B" gives "A-B", while logTag "A" or "" keeps "A".
        if (logTag != null && logTag.length() != 0 && tag != logTag && (tag == null || tag.length() != logTag.length() || !tag.equals(logTag))) {
            tag = tag + "-" + logTag;
        }
        long currentTimeMillis = System.currentTimeMillis();
        Date date = this.date;
        date.setTime(currentTimeMillis);
        // Source, formatted time and level are joined by commas, so source "app" at priority 4
        // gives "app,<time>,INFO", then the line separator and msg.
        StringBuilder builder = new StringBuilder().append(source).append(",").append(dateFormat.format(date)).append(",");
        String level;
        // Priorities 2 to 7 follow the android.util.Log constants VERBOSE through ASSERT; any
        // other value is labelled UNKNOWN.
        switch (priority) {
            case 2:
                level = "VERBOSE";
                break;
            case 3:
                level = "DEBUG";
                break;
            case 4:
                level = "INFO";
                break;
            case 5:
                level = "WARN";
                break;
            case 6:
                level = "ERROR";
                break;
            case 7:
                level = "ASSERT";
                break;
            default:
                level = "UNKNOWN";
                break;
        }
        String message = androidx.activity.result.Strings.appendToString(builder.append(level), LINE_SEPARATOR, msg);
        // The client is read from the static holder on each call; when it is null the formatted
        // message is dropped. The content key is the combined tag and the value is the whole
        // formatted text.
        if (SlsClientHolder.logClient != null) {
            Log log = new Log();
            log.putContent(tag, message);
            SlsClientHolder.logClient.addLog(log, 0);
        }
    }
}
