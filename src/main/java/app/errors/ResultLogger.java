/*
 * Logs each value under the tag "ErrorMapper" plus kind, so kind 3 logs as "ErrorMapper3"; a null
 * value is logged as "null".
 */
package app.errors;

import app.util.AppUtils;
import io.reactivex.rxjava3.functions.Consumer;

/**
 * Success end of a chain whose failures are handled elsewhere: the result is only logged (kind
 * tells the call sites apart).
 */
public final class ResultLogger implements Consumer<Object> {
    public final int kind;

    public ResultLogger(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        AppUtils.logDebug("ErrorMapper" + kind, String.valueOf(value));
    }
}
