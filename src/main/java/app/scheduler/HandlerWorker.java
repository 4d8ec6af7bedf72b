package app.scheduler;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import n3.i_2;

/**
 * Worker over a shared Handler. Each message carries this worker as obj, so disposal cancels
 * everything it posted in one call.
 */
public final class HandlerWorker extends i_2 {
    public final boolean async;
    public volatile boolean disposed;
    public final Handler handler;

    public HandlerWorker(Handler handler, boolean async) {
        this.handler = handler;
        this.async = async;
    }

    @Override // n3.i_2
    public final o3.b_2 c(Runnable runnable, long time, TimeUnit unit) {
        // The delay is truncated to whole milliseconds, so 999 microseconds posts with no delay.
        if (runnable == null) {
            throw new NullPointerException("run == null");
        } else if (unit == null) {
            throw new NullPointerException("unit == null");
        } else if (this.disposed) {
            return r3.b_2.INSTANCE;
        } else {
            ScheduledRunnable scheduled = new ScheduledRunnable(this.handler, runnable);
            Message message = Message.obtain(this.handler, scheduled);
            message.obj = this;
            if (this.async) {
                message.setAsynchronous(true);
            }
            this.handler.sendMessageDelayed(message, unit.toMillis(time));
            // If a() runs between the first check and the send, it misses this message; this
            // second check removes it.
            if (!this.disposed) {
                return scheduled;
            }
            this.handler.removeCallbacks(scheduled);
            return r3.b_2.INSTANCE;
        }
    }

    @Override // n3.i_2, o3.b_2
    public final void a() {
        // The flag is set before removal, so c() stops posting while removal runs.
        this.disposed = true;
        this.handler.removeCallbacksAndMessages(this);
    }

    @Override // n3.i_2, o3.b_2
    public final boolean h() {
        return this.disposed;
    }
}
