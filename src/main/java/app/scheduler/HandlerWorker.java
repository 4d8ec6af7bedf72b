package app.scheduler;

import android.os.Handler;
import android.os.Message;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Worker over a shared Handler. Each message carries this worker as obj, so disposal cancels
 * everything it posted in one call.
 */
public final class HandlerWorker extends Scheduler.Worker {
    public final boolean async;
    public volatile boolean disposed;
    public final Handler handler;

    public HandlerWorker(Handler handler, boolean async) {
        this.handler = handler;
        this.async = async;
    }

    @Override // Scheduler.Worker
    public final Disposable schedule(Runnable runnable, long time, TimeUnit unit) {
        // The delay is truncated to whole milliseconds, so 999 microseconds posts with no delay.
        if (runnable == null) {
            throw new NullPointerException("run == null");
        } else if (unit == null) {
            throw new NullPointerException("unit == null");
        } else if (this.disposed) {
            return Disposable.disposed();
        } else {
            ScheduledRunnable scheduled = new ScheduledRunnable(this.handler, runnable);
            Message message = Message.obtain(this.handler, scheduled);
            message.obj = this;
            if (this.async) {
                message.setAsynchronous(true);
            }
            this.handler.sendMessageDelayed(message, unit.toMillis(time));
            // If dispose() runs between the first check and the send, it misses this message; this
            // second check removes it.
            if (!this.disposed) {
                return scheduled;
            }
            this.handler.removeCallbacks(scheduled);
            return Disposable.disposed();
        }
    }

    @Override // Scheduler.Worker, disposables.Disposable
    public final void dispose() {
        // The flag is set before removal, so schedule() stops posting while removal runs.
        this.disposed = true;
        this.handler.removeCallbacksAndMessages(this);
    }

    @Override // Scheduler.Worker, disposables.Disposable
    public final boolean isDisposed() {
        return this.disposed;
    }
}
