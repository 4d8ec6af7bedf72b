package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.FileOutputStream;

import app.device.BackendApi;
import backend.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the Android host, with the backend stand-in serving. It creates
 * MainApplication from the manifest (its provider first) and prints the state the app loaded,
 * delivers BOOT_COMPLETED and runs the service that it starts, then opens the launcher activity,
 * prints what the screen shows and writes target/start-screen.png. Run with
 * {@code mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a landscape screen of a head unit
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn().start();
        BackendApi.baseUrl = backend.baseUrl();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // what a real box has and Robolectric's does not: a vendor device name and the Wi-Fi
            // factory MAC (the registration sends both)
            ShadowSystemProperties.override("ro.product.vendor.device", "okbox");
            MainApplication.getLocalConfig(app).setWifiAddr("02:00:00:00:00:01");
            System.out.println("application: " + app.getClass().getName());
            System.out.println("config: " + JSON.toJSONString(MainApplication.getConfig(app)));
            System.out.println("localconfig: " + JSON.toJSONString(MainApplication.getLocalConfig(app)));
            System.out.println("userinfo: " + JSON.toJSONString(MainApplication.getUserInfo(app)));

            StartService.host();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Runs the queued receiver work on the main looper, so the service start it requests
            // is recorded before it is read back.
            shadowOf(Looper.getMainLooper()).idle();
            // This is read from Robolectric's record of started services; the service itself has
            // not run yet at this point.
            Intent started = shadowOf(app).getNextStartedService();
            System.out.println("boot started: " + started.getComponent().getClassName() + " aim=" + started.getStringExtra("aim"));
            // The service is built from that intent and given one start command with start id 1.
            Robolectric.buildService(LorlaNorService.class, started).create().startCommand(0, 1);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            String name = launch.getComponent().getClassName();
            Class<? extends Activity> launcher;
            try {
                // If the manifest names a launcher class that is not on the test classpath, the
                // test prints a note and returns. That skips the screen and all later parts, while
                // the finally block still stops the backend.
                launcher = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("launcher " + name + " is not in the build yet");
                return;
            }
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // the screen's first backend answers come in on other threads
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("screen " + name + ":");
            print(root);
            // Only the most recently created dialog is checked, and it is printed only while it is
            // showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog:");
                print(dialog.getWindow().getDecorView());
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // The decor view and its children are drawn straight into the bitmap; NATIVE graphics
            // mode makes this produce real pixels.
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start-screen.png");
            // The later parts share this Application in this order: StartIap, StartOverlay and
            // StartMedia register their listeners and helpers before StartConnection plugs the car
            // in.
            StartService.run(app);
            StartIap.run(app);
            StartOverlay.watch(app);
            StartMedia.run(app);
            StartConnection.run(app);
        } finally {
            backend.stop();
        }
    }

    /**
     * Walks the view tree depth-first and skips any view that is not shown, together with its
     * whole subtree. Each non-empty TextView's simple class name and text are printed, indented
     * two spaces.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
