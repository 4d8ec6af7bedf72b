/*
 * Exercises LorlaNorService one entry point at a time: binder transactions, vendor and system
 * broadcasts, the power guard thread, the auto power-off alarm, media session tracking, the HTTP
 * command server, the boot aim and the launcher aliases. setUp roots the device files in a
 * temporary folder through the lanberex.device.root property, installs AlvanorDevice and
 * DisplayShell, creates the service, and waits until deferredInit is set. The PowerControl shadow
 * turns the app's PowerManager calls into interactivity changes and counts shutdowns, and Events
 * collects the bus events the tests wait for. tearDown destroys the service, ends the power guard
 * thread and resets the static state setUp and the tests change.
 */
package com.alvanor.lanberex.conn;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.alvanor.lanberex.AliasToolActivity;
import com.alvanor.lanberex.LocalConfig;
import com.alvanor.lanberex.MainApplication;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.jalbevia.DevicePaths;
import app.util2.CommonUtilKt;
import app.jalbevia.SystemUtils;
import app.model.ConnectEvent;
import app.model.VideoRotationEvent;
import device.AlvanorDevice;
import shared.ScreenMetrics;
import shell.ShellExecutor;
import start.DisplayShell;
import wallpaper.WallpaperManagerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main service's jobs, each from its start as Android gives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LorlaNorServiceTest.PowerControl.class)
public class LorlaNorServiceTest {

    /** What the ROM's power manager does with the calls the app makes (Robolectric ignores them). */
    @Implements(PowerManager.class)
    public static class PowerControl extends ShadowPowerManager {
        /**
         * Static so the test can read it without the shadow instance; reset to 0 in each setUp.
         */
        static volatile int shutdowns;

        @Implementation
        protected void wakeUp(long time, int reason, String details) {
            // Robolectric's own PowerManager leaves interactivity alone, so wakeUp and goToSleep
            // set it here and isInteractive shows what the service did.
            setIsInteractive(true);
        }

        @Implementation
        protected void goToSleep(long time) {
            setIsInteractive(false);
        }

        @Implementation
        protected void shutdown(boolean confirm, String reason, boolean wait) {
            // Only counted, so a confirmed shutdown can be asserted without anything else
            // happening.
            shutdowns++;
        }
    }

    /** Collects bus events. */
    public static class Events {
        /**
         * Copy-on-write because await reads the list while the bus adds to it.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onConnect(ConnectEvent event) {
            seen.add(event);
        }

        @Subscribe
        public void onRotation(VideoRotationEvent event) {
            seen.add(event);
        }

        @Subscribe
        public void onRestore(app.pc.LauncherRestoreEvent event) {
            seen.add(event);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ServiceController<LorlaNorService> controller;
    private LorlaNorService service;
    private PowerManager power;
    private final Events events = new Events();

    @Before
    public void setUp() {
        // Set before AlvanorDevice.install and the service are created, so device files are made
        // and read under the temporary folder; cleared in tearDown.
        System.setProperty("lanberex.device.root", folder.getRoot().getPath());
        AlvanorDevice.install();
        DisplayShell.install();
        PowerControl.shutdowns = 0;
        app = RuntimeEnvironment.getApplication();
        power = app.getSystemService(PowerManager.class);
        MainApplication.eventBus.register(events);
        controller = Robolectric.buildService(LorlaNorService.class).create();
        service = controller.get();
        // the command server comes up on another thread
        await(() -> service.deferredInit != null);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        // The power guard thread is not ended by destroy: it is interrupted and given up to 5 s to
        // finish before the next test builds a new service.
        service.powerGuard.interrupt();
        service.powerGuard.join(5000);
        MainApplication.eventBus.unregister(events);
        // Static driver registrations and the shell runner would otherwise carry over into the
        // next test.
        DevicePaths.drivers.clear();
        ShellExecutor.runner = ShellExecutor::sh;
        System.clearProperty("lanberex.device.root");
    }

    private static void await(BooleanSupplier condition) {
        // Up to 100 rounds of 50 ms, about 5 s, idling the main looper each round; a final idle
        // and assertion make a condition never met fail the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes the interface token and an optional int, rewinds data before transact and reply
     * before reading, and readException rethrows an exception the service wrote into the reply; a
     * false transact fails the assertion.
     */
    private static Parcel call(IBinder binder, int code, Integer arg) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.alvanor.lanberex.conn.ILorlaNorService");
        if (arg != null) {
            data.writeInt(arg);
        }
        data.setDataPosition(0);
        assertTrue(binder.transact(code, data, reply, 0));
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    private List<KeyEvent> mediaKeys() {
        return shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents();
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts, so a dialog dismissed in an earlier step reads as
        // null.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void binderCodesAnswerThroughTransactAndAnUnknownCodeIsRefused() throws Exception {
        IBinder binder = service.onBind(new Intent(app, LorlaNorService.class));

        // Code 3 replies with a fixed int, code 7 with 1 switches night mode on, code 8 dispatches
        // the given media key and code 9 returns the device id.
        assertEquals(401631, call(binder, 3, null).readInt());
        call(binder, 7, 1);
        assertEquals(UiModeManager.MODE_NIGHT_YES, app.getSystemService(UiModeManager.class).getNightMode());
        call(binder, 8, KeyEvent.KEYCODE_MEDIA_NEXT);
        // One media key dispatches two KeyEvents; the one at index 1 carries the requested code.
        assertEquals(2, mediaKeys().size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, mediaKeys().get(1).getKeyCode());
        // The service answers 00000000 when MainApplication.deviceId is null.
        String deviceId = MainApplication.deviceId == null ? "00000000" : MainApplication.deviceId;
        assertEquals(deviceId, call(binder, 9, null).readString());

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.alvanor.lanberex.conn.ILorlaNorService");
        // An unknown code makes transact return false instead of throwing.
        assertFalse(binder.transact(42, data, Parcel.obtain(), 0));
    }

    @Test
    public void vendorBroadcastsReachTheirHandlers() {
        send(new Intent("pc.intent.action.MEDIA_KEY").putExtra("action", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // A non-media key code is ignored: the count stays at the two events of the play-pause
        // key, and index 0 carries its code.
        send(new Intent("pc.intent.action.MEDIA_KEY").putExtra("action", KeyEvent.KEYCODE_A));
        assertEquals(2, mediaKeys().size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, mediaKeys().get(0).getKeyCode());

        // TOP_KEY with action 1 must turn the screen back on, which PowerControl reports through
        // isInteractive.
        shadowOf(power).setIsInteractive(false);
        send(new Intent("android.intent.action.pc.TOP_KEY").putExtra("action", 1));
        assertTrue(power.isInteractive());

        // REQ_DEVICE_ID is answered with a SEND_DEVICE_ID broadcast.
        send(new Intent("pc.intent.action.REQ_DEVICE_ID"));
        assertTrue(broadcastSent("pc.intent.action.SEND_DEVICE_ID"));

        // UpdateConfig starts CloudConfigService.
        send(new Intent("com.alvanor.lanberex.intent.UpdateConfig"));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals("com.alvanor.lanberex.cloudconfig.CloudConfigService", sync.getComponent().getClassName());

        // FREEFORM_CONTROL with enter true and right and bottom edges launches an activity of the
        // named package.
        send(new Intent("pc.intent.action.FREEFORM_CONTROL").putExtra("packageName", app.getPackageName()).putExtra("enter", true)
                .putExtra("right", 400).putExtra("bottom", 300));
        assertEquals(app.getPackageName(), shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        send(new Intent("android.intent.action.pc.DONE_PREINSTALL"));
        // the preinstall helper is uninstalled, and the session made for the request code is gone
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver("com.alvanor.okpreinstall"));
        assertTrue(installer.getAllSessions().isEmpty());

        // An update-found broadcast shows a dialog whose positive button opens the system update
        // settings.
        send(new Intent("org.lineageos.updater.action.FOUND_ROM_UPDATE"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.SYSTEM_UPDATE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // ACTION_SHUTDOWN stops the power guard.
        send(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        assertTrue(service.powerGuard.stopped);
    }

    private boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void guardKeepsTheScreenOnWhileProjectingThenRunsItsIdleSteps() throws Exception {
        // LED visibility on and every red and green LED directory made under the device root, so
        // the idle steps have somewhere to write.
        MainApplication.getConfig(app).setLedVisible(true);
        File root = folder.getRoot();
        for (String led : SystemUtils.redLedPaths) {
            assertTrue(new File(root, led).mkdirs());
        }
        for (String led : SystemUtils.greenLedPaths) {
            assertTrue(new File(root, led).mkdirs());
        }
        // Screen off while a projection has run for 21 minutes of clock time: the guard must turn
        // the screen back on and keep projectsClosed false.
        shadowOf(power).setIsInteractive(false);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        service.projectStarted.set(true);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(21));

        // The guard is interrupted so it runs its check now instead of the test waiting out its
        // interval.
        service.powerGuard.interrupt();
        await(power::isInteractive);
        assertFalse(service.powerGuard.projectsClosed.get());

        // the projection went idle: two minutes without activity turn the screen off, twenty
        // minutes close the power-hungry features (the LEDs)
        send(new Intent(Intent.ACTION_SCREEN_ON));
        service.projectStarted.set(false);
        service.powerGuard.interrupt();
        File leds = new File(folder.getRoot(), "sys/class/leds");
        // Waits on both the screen going off and a LED file being written, since the idle steps do
        // both.
        await(() -> !power.isInteractive() && new File(leds, "green4/brightness").exists());
        // The values the idle step writes: red1 trigger none, mt6370_pmu_led2 trigger cc_mode and
        // green4 brightness 0.
        assertEquals("none", read(new File(leds, "red1/trigger")));
        assertEquals("cc_mode", read(new File(leds, "mt6370_pmu_led2/trigger")));
        assertEquals("0", read(new File(leds, "green4/brightness")));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void autoPowerOffPromptsOnlyAfterTheIdleTimeAndConfirmShutsDown() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The service schedules its alarm during create, so it is already pending here.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // A sticky battery state of level 15 and not plugged in, read when the alarm fires.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 15).putExtra("plugged", 0));
        // The alarm fires three times: at half the idle time, past it while projecting, and past
        // it while idle; only the last prompts. E.g. an off time of 600000 ms moves the clock to
        // 300000 and then 900000 ms.
        int offTime = MainApplication.getConfig(app).getAutoPowerOffTime();

        // below the idle time: no prompt
        ShadowSystemClock.advanceBy(Duration.ofMillis(offTime / 2));
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(latestDialog());

        // past it, but while a projection runs: no prompt either
        ShadowSystemClock.advanceBy(Duration.ofMillis(offTime));
        service.projectStarted.set(true);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(latestDialog());

        service.projectStarted.set(false);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the prompt must call PowerManager.shutdown exactly once.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PowerControl.shutdowns);
    }

    @Test
    public void nowPlayingBroadcastsTheActiveSessionsTrack() {
        MediaSession session = new MediaSession(app, "player");
        MediaController player = session.getController();
        // a player's session becomes active: the service follows it
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(player);
        Bitmap art = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Metadata reaches the service as a change callback on the controller; idling lets the
        // broadcasts go out.
        shadowOf(player).executeOnMetadataChanged(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").putLong(MediaMetadata.METADATA_KEY_DURATION, 180000)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art).build());
        shadowOf(Looper.getMainLooper()).idle();

        Intent info = null;
        // The last VC_MEDIA_INFO broadcast is kept if there are several.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("pc.intent.action.pc.VC_MEDIA_INFO")) {
                info = intent;
            }
        }
        assertEquals("Song", info.getStringExtra("title"));
        assertEquals("Band", info.getStringExtra("artist"));
        assertEquals(180000, info.getIntExtra("duration", 0));
        // The album art goes out as a separate thumbnail broadcast.
        assertTrue(broadcastSent("pc.intent.action.pc.VC_MEDIA_THUMB_INFO"));
        session.release();
    }

    @Test
    public void commandServerPostsConnectEventForAConnectRequest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + service.commandPort + "/connect").openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
        await(() -> events.seen.stream().anyMatch(e -> e instanceof ConnectEvent));
    }

    @Test
    public void bootAimSetsUpTheUsbPortThroughTheDeviceFile() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        // No value has been written yet, so readDeviceValue gives -1.
        assertEquals(-1, SystemUtils.readDeviceValue());
        // withIntent and startCommand deliver the BOOT_COMPLETED aim as Android would start the
        // service.
        controller.withIntent(new Intent(app, LorlaNorService.class).putExtra("aim", "BOOT_COMPLETED")).startCommand(0, 1);
        await(() -> service.usbPortReady);
        // mode 2 for the accessory search, then, with no car on the port, usbmode,1,0: read back as 0
        assertEquals(0, SystemUtils.readDeviceValue());
        // The port setup also sets vendor.pc.pccall to udc1.
        assertEquals("udc1", SystemProperties.get("vendor.pc.pccall"));
    }

    @Test
    public void launcherAliasesApplyTheCarScreenAndResetToTheStockLauncher() {
        Settings.System.putInt(app.getContentResolver(), "user_rotation", 3);
        LocalConfig local = MainApplication.getLocalConfig(app);
        // The LocalConfig size 1280 by 720 at density 240 is what the CarMode alias must apply.
        local.setWmWidth(1280);
        local.setWmHeight(720);
        local.setWmDensity(240);
        // the box's car launcher is home; the stock launcher is installed beside it
        ComponentName carHome = new ComponentName(LorlaNorService.LAUNCHER_PACKAGE, "Home");
        ComponentName launcher3 = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        ComponentName[] homes = {carHome, launcher3};
        for (ComponentName home : homes) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter());
        }
        // Both homes answer the HOME filter and the car launcher is made preferred, so
        // getHomePackage starts at the car launcher.
        app.getPackageManager().addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, homes, carHome);
        assertEquals(carHome.getPackageName(), SystemUtils.getHomePackage(app));
        ScreenMetrics before = metrics();

        // Each alias shows a confirmation dialog, and its positive button applies the change.
        alias("com.alvanor.lanberex.CarMode");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The metrics are read only once the screen-size broadcast has gone out.
        await(() -> broadcastSent("android.intent.action.pc.PC_SCREEN_SIZE_CHANGED"));
        ScreenMetrics car = metrics();
        assertEquals(1280, car.width);
        assertEquals(720, car.height);
        // Density is read as a scale: 240 / 160 = 1.5, and 1.5 * 160 gives back 240.
        assertEquals(240, (int) (car.density * 160));
        // The car mode also sets a wallpaper, seen through WallpaperManagerStandIn.
        await(() -> WallpaperManagerStandIn.wallpaper != null);

        // OriginSystem must restore the earlier width and density, post LauncherRestoreEvent and
        // make the stock launcher the preferred home.
        alias("com.alvanor.lanberex.OriginSystem");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before.width, metrics().width);
        assertEquals(before.density, metrics().density, 0f);
        await(() -> events.seen.stream().anyMatch(e -> e instanceof app.pc.LauncherRestoreEvent));
        assertEquals("com.android.launcher3", SystemUtils.getHomePackage(app));
        List<IntentFilter> filters = new ArrayList<>();
        // The preferred activities recorded for launcher3 must include a filter with the HOME
        // category.
        app.getPackageManager().getPreferredActivities(filters, new ArrayList<>(), "com.android.launcher3");
        assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
    }

    private static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private ScreenMetrics metrics() {
        return CommonUtilKt.readScreenMetrics(app);
    }

    private void alias(String name) {
        // Launches AliasToolActivity through the named alias component, as the launcher would,
        // then idles so its dialog shows.
        Robolectric.buildActivity(AliasToolActivity.class, new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, name))).create();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
