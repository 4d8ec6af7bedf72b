/*
 * Returns the main-thread scheduler for SchedulerInit to resolve while it loads.
 */
package app.scheduler;

import java.util.concurrent.Callable;

public final class MainSchedulerSupplier implements Callable {
    @Override // java.util.concurrent.Callable
    public final Object call() {
        return MainThreadSchedulers.mainThread;
    }
}
