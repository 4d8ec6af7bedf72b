package app.registry;

import io.reactivex.rxjava3.core.Scheduler;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import io.reactivex.rxjava3.internal.schedulers.TrampolineScheduler;

public abstract class SchedulerHolder {
    public static final Scheduler primaryScheduler;

    public static final Scheduler secondaryScheduler;

    static {
        // Factories run in order 4, 1, 2, 3; only the handles from 1 and 3 are kept.
        RxJavaPlugins.initSingleScheduler(() -> OrderProviderHolder.orderProvider);
        primaryScheduler = RxJavaPlugins.initComputationScheduler(() -> DefaultProviderHolder.defaultProvider);
        RxJavaPlugins.initIoScheduler(() -> ExternalProviderHolder.externalProvider);
        TrampolineScheduler mode = TrampolineScheduler.instance();
        secondaryScheduler = RxJavaPlugins.initNewThreadScheduler(() -> UserProviderHolder.userProvider);
    }
}
