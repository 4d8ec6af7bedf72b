/*
 * Accepts any Object, so one instance can serve as both the success and the error handler of an
 * RxJava subscription; it tells the two apart by type.
 */
package app.lorlanor.step;

import app.util.AppUtils;
import io.reactivex.rxjava3.functions.Consumer;

/**
 * End of a fire-and-forget request chain: a result is logged at debug level, an error is logged
 * with its stack; kind tells the call sites apart in the log, subject names what was tried.
 */
public class LogConsumer implements Consumer<Object> {
    public final String subject;
    public final int kind;

    public LogConsumer(int kind) {
        this("", kind);
    }

    public LogConsumer(String subject, int kind) {
        this.subject = subject;
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        if (value instanceof Throwable) {
            // The error is wrapped so the logged stack starts here, with subject as the message
            // and the original error as the cause; the tag is "LogConsumer" plus kind, for example
            // LogConsumer3.
            AppUtils.logThrowable("LogConsumer" + kind, new Exception(subject, (Throwable) value));
        } else {
            AppUtils.logDebug("LogConsumer" + kind, subject + " " + value);
        }
    }
}
