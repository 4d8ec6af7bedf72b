/*
 * Wraps a task so it can run as a Handler callback or under a worker and be cancelled as a
 * Disposable; kind chooses the behavior and is fixed by the constructor used. Kind 0 holds a
 * Handler and relies on removing itself from that handler's queue for cancellation. It reports
 * task errors through AppUtils.deliverError without rethrowing. Kind 1 holds a worker and skips
 * the task once disposed. On an error it disposes itself and the worker, reports the error and
 * rethrows it.
 */
package app.scheduler;

import android.os.Handler;

import app.util3.AppUtils;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;

public final class ScheduledRunnable implements Runnable, Disposable {
    public volatile boolean disposed;
    public final Object target;
    public final int kind;
    public final Runnable task;

    public ScheduledRunnable(Handler handler, Runnable runnable) {
        this.kind = 0;
        this.target = handler;
        this.task = runnable;
    }

    public ScheduledRunnable(Runnable runnable, Scheduler.Worker worker) {
        this.kind = 1;
        this.task = runnable;
        this.target = worker;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    this.task.run();
                    return;
                } catch (Throwable error) {
                    AppUtils.deliverError(error);
                    return;
                }
            default:
                if (!this.disposed) {
                    try {
                        this.task.run();
                        return;
                    } catch (Throwable e) {
                        dispose();
                        AppUtils.deliverError(e);
                        throw e;
                    }
                } else {
                    return;
                }
        }
    }

    @Override // disposables.Disposable
    public final void dispose() {
        switch (this.kind) {
            case 0:
                ((Handler) this.target).removeCallbacks(this);
                this.disposed = true;
                return;
            default:
                this.disposed = true;
                ((Scheduler.Worker) this.target).dispose();
                return;
        }
    }

    @Override // disposables.Disposable
    public final boolean isDisposed() {
        switch (this.kind) {
            case 0:
                return this.disposed;
            default:
                return this.disposed;
        }
    }
}
