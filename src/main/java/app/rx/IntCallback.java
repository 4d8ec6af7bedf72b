/*
 * Takes any value from a subscription; values that are not Throwables are dropped, and Throwables
 * are logged under the IapSession tag, so kind does not change what happens.
 */
package app.rx;

import app.util.AppUtils;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * The consumers IapSession subscribes its timeout checks with, by kind: 23 and 25 take the
 * result (the check has logged it), 24 and 26 log the error.
 */
public final class IntCallback implements Consumer<Object> {
    public final int kind;

    public IntCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        if (value instanceof Throwable) {
            AppUtils.logThrowable("IapSession", (Throwable) value);
        }
    }
}
