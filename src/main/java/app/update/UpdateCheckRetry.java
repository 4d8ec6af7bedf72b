package app.update;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.TimeUnit;

/**
 * Retry handler for the update check. Mode 0 maps the error stream through mode 1 and takes at
 * most ten items; mode 1 re-emits an error after one second, or fails at once when the flag is set.
 */
public final class UpdateCheckRetry implements Function {
    public final boolean withNotify;
    public final int mode;

    @Override
    public final Object apply(Object value) {
        switch (mode) {
            case 0: {
                // Each error becomes a retry signal through mode 1, and take(10) lets at most ten
                // retries through.
                return ((Flowable) value).flatMap(new UpdateCheckRetry(withNotify, 1)).take(10L);
            }
            default: {
                Throwable error = (Throwable) value;
                // With the flag set the error passes on and ends retrying; otherwise the retry
                // waits one second.
                return !withNotify ? Flowable.just(error).delay(1L, TimeUnit.SECONDS) : Flowable.error(error);
            }
        }
    }

    public UpdateCheckRetry(boolean withNotify, int mode) {
        this.mode = mode;
        this.withNotify = withNotify;
    }
}
