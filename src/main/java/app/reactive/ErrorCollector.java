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
     * {@link CompositeException} (or stores it as-is if there is none).
     *
     * @return {@code true} on success; {@code false} if the latch was already terminal.
     */
    public final boolean addError(Throwable t) {
        Throwable old;
        Throwable updated;
        TerminatedException terminated;
        while (true) {
            old = (Throwable) this.get();
            terminated = Terminal.TERMINATED;
            // Once terminal, a late error goes to the global handler instead of being merged or
            // dropped.
            if (old == terminated) {
                AppUtils.deliverError(t);
                return false;
            }
            if (old == null) {
                updated = t;
            } else {
                updated = new CompositeException(old, t);
            }
            // The CAS is retried only while the slot still holds old; if another thread changed
            // it, the outer loop rebuilds from the new value.
            do {
                if (this.compareAndSet(old, updated)) {
                    return true;
                }
            } while (this.get() == old);
        }
    }

    /**
     * Emits a terminal signal (complete or error) to {@code downstream} and saturates the latch.
     */
    public final void signalTerminal(Subscriber downstream) {
        TerminatedException terminated = Terminal.TERMINATED;
        Throwable error = (Throwable) this.get();
        // getAndSet lets exactly one caller see the pending value, so the terminal signal is sent
        // at most once.
        if (error != terminated) {
            error = (Throwable) this.getAndSet(terminated);
        }
        if (error == null) {
            downstream.onComplete();
        } else if (error != terminated) {
            downstream.onError(error);
        }
        // if error == terminated: the terminal signal was already delivered — nothing to do.
    }
}
