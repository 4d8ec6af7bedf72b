/*
 * Abstract holder for the shared IO scheduler, which lives in a static field.
 */
package app.registry;

import io.reactivex.rxjava3.internal.schedulers.IoScheduler;

public abstract class IoSchedulerHolder {
    /**
     * Single process-wide instance, created when this holder class is first loaded.
     */
    public static final IoScheduler scheduler = new IoScheduler();
}
