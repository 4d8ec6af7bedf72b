/*
 * Holds two shared RxJava schedulers, each obtained once in the static initializer by passing a
 * SchedulerFactory through AppUtils.requireScheduler.
 */
package app.registry;

import io.reactivex.rxjava3.core.Scheduler;

import app.util3.AppUtils;

import factory.SchedulerFactory;

import io.reactivex.rxjava3.internal.schedulers.TrampolineScheduler;

public abstract class SchedulerHolder {
    public static final Scheduler primaryScheduler;

    public static final Scheduler secondaryScheduler;

    static {
        AppUtils.requireScheduler(new SchedulerFactory(4));
        // Both fields are final and assigned here when the class first loads, so every reader sees
        // the same two Scheduler instances afterwards.
        primaryScheduler = AppUtils.requireScheduler(new SchedulerFactory(1));
        AppUtils.requireScheduler(new SchedulerFactory(2));
        TrampolineScheduler trampoline = TrampolineScheduler.instance();
        secondaryScheduler = AppUtils.requireScheduler(new SchedulerFactory(3));
    }
}
