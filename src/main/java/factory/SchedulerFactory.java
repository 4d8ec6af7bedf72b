/*
 * Supplier that returns one of four RxJava schedulers read from static holder fields. Each call
 * returns whatever the matching holder field holds at that moment.
 */
package factory;

import app.registry.ComputationSchedulerHolder;
import app.registry.IoSchedulerHolder;
import app.registry.SingleSchedulerHolder;
import app.registry.NewThreadSchedulerHolder;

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
                return ComputationSchedulerHolder.scheduler;
            case 2:
                return IoSchedulerHolder.scheduler;
            case 3:
                return NewThreadSchedulerHolder.scheduler;
            // Any kind other than 1 to 3 gets the single scheduler, including 4, 0 and negative
            // values.
            default:
                return SingleSchedulerHolder.scheduler;
        }
    }
}
