package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import n3.j_2;

/**
 * Holds the scheduler bound to the main looper; its messages are always posted asynchronous.
 */
public abstract class MainThreadSchedulers {
    static {
        Looper mainLooper = Looper.getMainLooper();
        // reading the field makes sure SchedulerInit is initialized
        j_2 scheduler = SchedulerInit.scheduler;
        mainThread = new HandlerScheduler(new Handler(mainLooper));
    }

    public static final HandlerScheduler mainThread;
}
