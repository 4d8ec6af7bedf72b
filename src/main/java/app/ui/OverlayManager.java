/*
 * A plain holder of overlay state: the constructor keeps only the context, and the view fields
 * stay null until a caller fills them. The two atomic flags start false and can be flipped with
 * compareAndSet from any thread. initDoneRealtime is static, so every instance shares one value,
 * and it can be read without an instance.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owner of the overlay windows' shared state: when the connection's init finished (elapsed
 * realtime), which the countdown overlays measure from. It is also the countdown's state (the
 * CountdownTimer DispatchHolder reads), so one object serves both casts.
 */
public final class OverlayManager extends CountdownTimer {
    public static long initDoneRealtime;
    public final Context context;
    public final AtomicBoolean overlayAttached = new AtomicBoolean(false);
    public View overlayView;
    public TextView textView;
    public View layout;
    public CountdownView chronometer;
    public final AtomicBoolean chronometerAttached = new AtomicBoolean(false);

    public OverlayManager(Context context) {
        this.context = context;
    }
}
