package app.registry;

import concurrent.SchedulerHandle;

import app.util3.AppUtils;

import factory.SchedulerFactory;

import provider.ProviderSettings;

public abstract class SchedulerHolder {
    public static final SchedulerHandle primaryScheduler;

    public static final SchedulerHandle secondaryScheduler;

    static {
        // Factories run in order 4, 1, 2, 3; only the handles from 1 and 3 are kept.
        AppUtils.requireScheduler(new SchedulerFactory(4));
        primaryScheduler = AppUtils.requireScheduler(new SchedulerFactory(1));
        AppUtils.requireScheduler(new SchedulerFactory(2));
        int mode = ProviderSettings.mode;
        secondaryScheduler = AppUtils.requireScheduler(new SchedulerFactory(3));
    }
}
