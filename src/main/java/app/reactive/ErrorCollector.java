package app.reactive;

import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Subscriber;

import app.util3.AppUtils;

import io.reactivex.rxjava3.exceptions.CompositeException;

/**
 * Terminal error latch for a subscriber. Holds either the pending error or the
 * {@link TerminatedException} sentinel once a terminal signal has been delivered.
 */
public final class ErrorCollector extends AtomicReference<Throwable> {

    /**
     * Records a new error. If the latch is already terminal, the new error is routed to
     * {@code deliverError}. Otherwise, merges with any pending error into a
     * {@link CombinedException} (or stores it as-is if there is none).
     *
     * @return {@code true} on success; {@code false} if the latch was already terminal.
     */
    public final boolean addError(Throwable t) {
        Throwable old;
        Throwable unit;
        TerminatedException unit2;
        while (true) {
            old = (Throwable) this.get();
            unit2 = Terminal.TERMINATED;
            // Once terminal, a late error goes to the global handler instead of being merged or
            // dropped.
            if (old == unit2) {
                AppUtils.deliverError(t);
                return false;
            }
            if (old == null) {
                unit = t;
            } else {
                unit = new CompositeException(old, t);
            }
            // The CAS is retried only while the slot still holds old; if another thread changed
            // it, the outer loop rebuilds from the new value.
            do {
                if (this.compareAndSet(old, unit)) {
                    return true;
                }
            } while (this.get() == old);
        }
    }

    /**
     * Emits a terminal signal (complete or error) to {@code downstream} and saturates the latch.
     */
    public final void signalTerminal(Subscriber downstream) {
        TerminatedException unit = Terminal.TERMINATED;
        Throwable error = (Throwable) this.get();
        // getAndSet lets exactly one caller see the pending value, so the terminal signal is sent
        // at most once.
        if (error != unit) {
            error = (Throwable) this.getAndSet(unit);
        }
        if (error == null) {
            downstream.onComplete();
        } else if (error != unit) {
            downstream.onError(error);
        }
        // if error == unit: the terminal signal was already delivered — nothing to do.
    }
}
