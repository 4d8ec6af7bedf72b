package app.scheduler;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.exceptions.Exceptions;

/**
 * Resolved once at class load. A null result becomes a NullPointerException, and any Throwable is
 * rethrown through exceptions.Exceptions.propagate, failing initialization.
 */
public abstract class SchedulerInit {
    public static final Scheduler scheduler;

    static {
        Scheduler resolved;
        MainSchedulerSupplier mainSupplier = new MainSchedulerSupplier();
        try {
            resolved = (Scheduler) mainSupplier.call();
            if (resolved == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
        } catch (Throwable t) {
            throw Exceptions.propagate(t);
        }
        scheduler = resolved;
    }
}
