/*
 * Holds one HandlerScheduler bound to the main Looper, created when the class loads.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.rxjava3.core.Scheduler;

public abstract class MainThreadSchedulers {
    static {
        Looper mainLooper = Looper.getMainLooper();
        // Assigned before SchedulerInit is touched, since its supplier reads this field.
        mainThread = new HandlerScheduler(new Handler(mainLooper));
        // reading the field makes sure SchedulerInit is initialized
        Scheduler scheduler = SchedulerInit.scheduler;
    }

    public static final HandlerScheduler mainThread;
}
