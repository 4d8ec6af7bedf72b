/*
 * Registers with the app bus when constructed and stays subscribed until stop(); every handler
 * runs on the main thread. onVideoStart first closes what the previous start showed, then builds a
 * new OverlayManager, adds the overlay and chronometer windows, and starts a Flowable on the IO
 * scheduler that is mapped through DispatchHolder to drive the ticks. close() and stop() undo this
 * through OverlayRunnable modes and owner.running, a flag shared by the tick chain and the
 * chronometer's detach listener.
 */
package app.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.core2.DispatchHolder;
import app.model.BooleanHolder;
import app.util.AppUtils;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.R;

/**
 * The trial notice on the car screen. CarConnectionController posts, on a video start that is not
 * a quick retry and not skipped, a BooleanHolder with the user's freeTrial and, for users without a
 * free trial, a TimestampHolder with the video start time. A free-trial user gets the hint text
 * alone. For a user without one, each start gets a fresh OverlayManager on the service's context
 * (the previous one's windows are removed by their modes): the overlay, faded in, the hint text and
 * the chronometer counting down from the video start, one tick a second on the owner's handler.
 */
public final class NotifyService {
    /** The countdown's length, counted from the video start (the window in which the controller takes a start's ack as a quick retry). */
    public static final int COUNTDOWN_SECONDS = 10;

    public final Context context;
    /**
     * Manager of the current start's windows; null before the first start and after close().
     */
    public OverlayManager owner;
    /**
     * A one-element array, so the tick chain and the chronometer's click listener share one count
     * of seconds left.
     */
    public int[] counter;

    public NotifyService(Context context) {
        this.context = context;
        // Registering here means events arrive as soon as the instance exists; stop() is the only
        // place that unregisters.
        MainApplication.eventBus.register(this);
    }

    /**
     * A free trial shows the hint text alone. False does nothing here: VideoEncoder posts the same
     * type with the user's highFps, at times a countdown may be running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrialState(BooleanHolder event) {
        if (event.value) {
            // Reuses the current manager if a start created one, so the hint joins that start's
            // windows.
            if (owner == null) {
                owner = new OverlayManager(context);
            }
            new OverlayRunnable(owner, 1).run();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoStart(TimestampHolder event) {
        // Removes the previous start's windows and stops its ticks before new ones are built.
        close();
        owner = new OverlayManager(context);
        // The local copy shadows the field, so the listeners below keep this start's manager even
        // after a later start replaces the field.
        OverlayManager owner = this.owner;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Every size here comes from this one dimension: overlay height 4 units, text size 2
        // units, padding 1 unit.
        int unit = context.getResources().getDimensionPixelSize(R.dimen.dp_12);

        // The overlay: a window across the top holding a plain panel, invisible until its fade-in
        // starts; a tap on the panel removes the overlay.
        FrameLayout window = new FrameLayout(context);
        ConstraintLayout panel = new ConstraintLayout(context);
        panel.setBackgroundColor(context.getColor(R.color.trialOverlay));
        panel.setVisibility(View.INVISIBLE);
        panel.setOnClickListener(new ActionClickListener(owner, 1));
        window.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Full width and 4 units tall; if unit is 12 px, the overlay is 48 px high.
        WindowManager.LayoutParams windowParams = params(ViewGroup.LayoutParams.MATCH_PARENT, unit * 4);
        windowParams.gravity = Gravity.TOP;
        owner.overlayView = window;
        wm.addView(window, windowParams);
        // Set after addView returns, so the flag is true only for a window that was actually
        // added.
        owner.overlayAttached.set(true);
        // Posted rather than run now, so the fade-in starts on a later main-thread pass, after the
        // window has been added.
        panel.post(new FadeInRunnable(owner, panel, 0));

        // Also shows the hint text for this start, as the free-trial path does.
        new OverlayRunnable(owner, 1).run();

        // The chronometer: the seconds left, top right; a tap removes it.
        int[] counter = {COUNTDOWN_SECONDS - (int) ((SystemClock.elapsedRealtime() - event.timestamp) / 1000L)};
        this.counter = counter;
        CountdownView chronometer = new CountdownView(context);
        chronometer.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 2);
        chronometer.setTextColor(context.getColor(R.color.trialCountdownText));
        chronometer.setBackgroundColor(context.getColor(R.color.trialCountdown));
        chronometer.setPadding(unit, unit, unit, unit);
        chronometer.setTime(Math.max(counter[0], 0));
        chronometer.setOnClickListener(new OverviewClickListener(owner, counter));
        // Once a tap has removed the chronometer the ticks stop: CountdownRunnable(0) sets it
        // without a null check.
        chronometer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Uses the local manager captured above, so removing an old chronometer stops only
                // that start's ticks.
                owner.running.set(false);
            }
        });
        WindowManager.LayoutParams chronometerParams = params(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chronometerParams.gravity = Gravity.TOP | Gravity.RIGHT;
        owner.chronometer = chronometer;
        wm.addView(chronometer, chronometerParams);
        owner.chronometerAttached.set(true);

        // Set before the tick chain starts, because the ticks stop once this flag is false.
        owner.running.set(true);
        // Emits the clamped count plus one values; with 7 seconds left that is 8 items, the last
        // for zero. Results are ignored and errors are only logged.
        Flowable.range(0, Math.max(counter[0], 0) + 1).map(new DispatchHolder(0, counter, owner))
                .subscribeOn(Schedulers.io()).subscribe(value -> { }, th -> AppUtils.logThrowable("NotifyService", (Throwable) th));
    }

    /** Stops the countdown and removes the current owner's windows (overlay, text, layout, chronometer). */
    public void close() {
        OverlayManager owner = this.owner;
        // Nothing to remove before the first start or after an earlier close().
        if (owner == null) {
            return;
        }
        // Cleared first, so the ticks that check the flag stop before the windows are removed.
        owner.running.set(false);
        // Each of these modes removes one window; mode 1, which shows the hint, is not used here.
        for (int mode : new int[] {0, 2, 3, 4}) {
            new OverlayRunnable(owner, mode).run();
        }
        // Cleared so a later onTrialState creates a fresh manager instead of reusing a closed one.
        this.owner = null;
    }

    /** Unregisters from the bus and removes the windows; the service calls it when destroyed. */
    public void stop() {
        // Unregistered first, so no bus event is delivered after this call to start a new
        // countdown.
        MainApplication.eventBus.unregister(this);
        close();
    }

    /**
     * The windows do not take focus and let touches outside them pass through;
     * TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission, without which addView
     * fails.
     */
    private static WindowManager.LayoutParams params(int width, int height) {
        // The same window kind and flags as the hint text (OverlayRunnable mode 1).
        return new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
    }
}
