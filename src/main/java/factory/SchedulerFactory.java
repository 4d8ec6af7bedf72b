package factory;

import app.registry.DefaultProviderHolder;
import app.registry.ExternalProviderHolder;
import app.registry.OrderProviderHolder;
import app.registry.UserProviderHolder;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Supplier;

/**
 * The scheduler suppliers SchedulerHolder runs, merged in one class; the kind selects:
 * 1 computation, 2 I/O, 3 new thread, 4 single.
 */
public final class SchedulerFactory implements Supplier<Scheduler> {
    public final int kind;

    public SchedulerFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Scheduler get() {
        switch (this.kind) {
            case 1:
                return DefaultProviderHolder.defaultProvider;
            case 2:
                return ExternalProviderHolder.externalProvider;
            case 3:
                return UserProviderHolder.userProvider;
            default:
                return OrderProviderHolder.orderProvider;
        }
    }
}
