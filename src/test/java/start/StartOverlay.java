package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;

import java.io.FileOutputStream;

import app.model.BooleanHolder;
import app.ui.OverlayManager2;
import app.ui.TimestampHolder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's part for the trial notice: a video start on the running service, then what the car
 * screen shows over it (the overlay, its hint text and the countdown) is printed and drawn into
 * target/start-overlay.png.
 */
final class StartOverlay {
    private StartOverlay() {
    }

    static void run(LorlaNorService service) throws Exception {
        // the events a video start of CarConnectionController posts for this user
        boolean freeTrial = MainApplication.getUserInfo(service).getExtraInfo().freeTrial;
        BooleanHolder trial = new BooleanHolder();
        trial.value = freeTrial;
        MainApplication.eventBus.post(trial);
        if (!freeTrial) {
            TimestampHolder start = new TimestampHolder();
            start.timestamp = SystemClock.elapsedRealtime();
            MainApplication.eventBus.post(start);
        }
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(service.notifyService.owner, service);
    }

    static void print(OverlayManager2 owner, LorlaNorService service) throws Exception {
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
        for (View window : new View[] {owner.overlayView, owner.textView, owner.chronometer}) {
            if (window != null && window.isAttachedToWindow()) {
                // placed as the window manager would place it (Robolectric keeps every window at 0,0)
                Rect at = new Rect();
                Gravity.apply(((WindowManager.LayoutParams) window.getLayoutParams()).gravity, window.getWidth(),
                        window.getHeight(), new Rect(0, 0, screen.widthPixels, screen.heightPixels), at);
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
