/*
 * Seeds an encrypted preference and registers a one-shot listener for TimestampHolder events on
 * the app bus. On the first event, running on an async bus thread, it waits 2.5 s and then posts
 * to the service's main handler, so print reads the overlay manager's views on the main thread.
 * print reports the overlay state, hint and countdown text, and renders the attached views into a
 * PNG the size of the service's display.
 */
package start;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;

import java.io.FileOutputStream;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ui.OverlayManager;
import app.ui.TimestampHolder;
import app.util2.CommonUtilKt;

/**
 * The start's part for the trial notice: while the car connection runs, the video start's trial
 * events reach the service's NotifyService; two seconds and a half later what the car screen shows
 * over the video (the overlay, its hint text and the countdown) is printed and drawn into
 * target/start-overlay.png.
 */
public final class StartOverlay {
    private StartOverlay() {
    }

    public static void watch(Application app) {
        // a box used five times before, with no prompt time saved: the connection's trial-prompt
        // gate (CarConnectionController's constructor) keeps the prompt
        CommonUtilKt.getEncryptedPrefs(app).edit().putLong("tuc", 5L).commit();
        MainApplication.eventBus.register(new StartOverlay());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onVideoStart(TimestampHolder event) throws Exception {
        // Unregistering first means only the first video start is handled.
        MainApplication.eventBus.unregister(this);
        Thread.sleep(2500L);
        // the start's thread runs the main looper while it waits on the connection
        LorlaNorService.mainHandler.post(() -> {
            try {
                print(LorlaNorService.instance.notifyService.owner, LorlaNorService.instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    static void print(OverlayManager owner, LorlaNorService service) throws Exception {
        // A null owner prints "not showing" and writes no PNG.
        if (owner == null) {
            System.out.println("overlay: not showing");
            return;
        }
        System.out.println("overlay: " + (owner.overlayAttached.get() ? "showing" : "not showing")
                + ", hint text: " + (owner.textView == null ? "none" : owner.textView.getText())
                + ", countdown: " + (owner.chronometer == null ? "none" : owner.chronometer.getText()));
        DisplayMetrics screen = service.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // the projected screen below the overlay windows
        canvas.drawColor(Color.DKGRAY);
        // Views are drawn in this order, so later ones paint over earlier ones: the overlay, then
        // the hint text, then the countdown. Views that are null or not attached are skipped.
        for (View window : new View[] {owner.overlayView, owner.textView, owner.chronometer}) {
            if (window != null && window.isAttachedToWindow()) {
                // placed as the window manager would place it (Robolectric keeps every window at 0,0)
                Rect at = new Rect();
                // Places a box of the view's size inside the full-screen rect by the view's
                // gravity. For example, a 200×50 view with BOTTOM|RIGHT on a 1024×600 screen lands
                // at left 824, top 550.
                Gravity.apply(((WindowManager.LayoutParams) window.getLayoutParams()).gravity, window.getWidth(),
                        window.getHeight(), new Rect(0, 0, screen.widthPixels, screen.heightPixels), at);
                // save and restore undo the translation, so each view starts again from the screen
                // origin.
                canvas.save();
                canvas.translate(at.left, at.top);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream("target/start-overlay.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("overlay screenshot: target/start-overlay.png");
    }
}
