/*
 * Abstract holder whose only purpose is the static computation scheduler below, shared across the
 * whole process.
 */
package app.registry;

import io.reactivex.rxjava3.internal.schedulers.ComputationScheduler;

public abstract class ComputationSchedulerHolder {
    /**
     * Single process-wide instance, created when this holder class is first loaded.
     */
    public static final ComputationScheduler scheduler = new ComputationScheduler();
}
