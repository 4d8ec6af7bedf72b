/*
 * Abstract holder for the shared single-thread scheduler in a static field.
 */
package app.registry;

import io.reactivex.rxjava3.internal.schedulers.SingleScheduler;

public abstract class SingleSchedulerHolder {
    /**
     * One shared instance, built on first use of this holder class.
     */
    public static final SingleScheduler scheduler = new SingleScheduler();
}
