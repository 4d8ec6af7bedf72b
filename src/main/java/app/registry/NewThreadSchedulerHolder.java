/*
 * Abstract holder for the shared new-thread scheduler, kept in one static field for reuse.
 */
package app.registry;

import io.reactivex.rxjava3.internal.schedulers.NewThreadScheduler;

public abstract class NewThreadSchedulerHolder {
    /**
     * One shared instance, built on first use of this holder class.
     */
    public static final NewThreadScheduler scheduler = new NewThreadScheduler();
}
