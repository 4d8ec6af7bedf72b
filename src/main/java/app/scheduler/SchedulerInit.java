package app.scheduler;

import n3.j_2;

/**
 * Resolved once at class load. A null result becomes a NullPointerException, and any Throwable is
 * rethrown through b4.d_2.b, failing initialization.
 */
public abstract class SchedulerInit {
    public static final j_2 scheduler;

    static {
        j_2 resolved;
        MainSchedulerSupplier mainSupplier = new MainSchedulerSupplier();
        try {
            resolved = (j_2) mainSupplier.call();
            if (resolved == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
        } catch (Throwable t) {
            throw b4.d_2.b(t);
        }
        scheduler = resolved;
    }
}
