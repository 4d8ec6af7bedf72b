/*
 * Runs RxJava work on an Android Handler's thread by wrapping each task in a ScheduledRunnable and
 * posting it as a delayed Message. scheduleDirect posts a single task, and the returned
 * ScheduledRunnable cancels it by removing its callback. createWorker hands out HandlerWorker
 * instances that share the same handler and async setting.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Message;

import app.util3.AppUtils;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public final class HandlerScheduler extends Scheduler {
    public final boolean async;
    public final Handler handler;

    public HandlerScheduler(Handler handler) {
        this.handler = handler;
        // Always true from this constructor, so every posted message is asynchronous and is not
        // held back by the looper's synchronization barriers.
        this.async = true;
    }

    @Override // core.Scheduler
    public final Worker createWorker() {
        return new HandlerWorker(this.handler, this.async);
    }

    @Override // core.Scheduler
    public final Disposable scheduleDirect(Runnable runnable, long time, TimeUnit unit) {
        if (runnable == null) {
            throw new NullPointerException("run == null");
        } else if (unit == null) {
            throw new NullPointerException("unit == null");
        } else {
            AppUtils.requireRunnable(runnable);
            ScheduledRunnable scheduled = new ScheduledRunnable(this.handler, runnable);
            Message message = Message.obtain(this.handler, scheduled);
            if (this.async) {
                message.setAsynchronous(true);
            }
            this.handler.sendMessageDelayed(message, unit.toMillis(time));
            return scheduled;
        }
    }
}
