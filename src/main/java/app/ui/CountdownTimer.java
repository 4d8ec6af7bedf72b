/*
 * A new flag and handler are created for each instance; the handler is bound to the main looper
 * whatever thread constructs it.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State of the overlay countdown: whether it still runs, and the main-thread handler its ticks are
 * posted to.
 */
public class CountdownTimer {
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final Handler handler = new Handler(Looper.getMainLooper());
}
