/*
 * Drives NotifyService's trial notice under Robolectric, in one of two ways. One is a full plug-in
 * through USB_CHANGED to a HeadUnitStandIn. The other is events posted by hand, as a
 * CarConnectionController's video start would post them. The test subscribes itself to the
 * app-wide bus to collect BooleanHolderAlt, and it idles the main looper after each post or click
 * so queued UI work runs before the checks. The checks read the OverlayManager that notifyService
 * holds as owner: its overlay, text, countdown and running flag.
 */
package app.ui;

import android.os.Looper;
import android.widget.TextView;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.CarConnectionTest;
import com.alvanor.lanberex.conn.LorlaNorService;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import app.model.BooleanHolder;
import app.model.BooleanHolderAlt;
import app.util2.CommonUtilKt;
import app.zenmeren.CarConnectionController;
import headunit.HeadUnitLink;
import headunit.HeadUnitStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trial notice as the service runs it: LorlaNorService creates NotifyService; a plug-in into
 * the head-unit stand-in, or the video start of a CarConnectionController built as the connection
 * builds it, posts the events.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    private ServiceController<LorlaNorService> serviceController;
    private LorlaNorService service;
    private CarConnectionController controller;
    private HeadUnitStandIn headUnit;
    /**
     * Filled by onAlt from the bus while the test is registered.
     */
    private final List<BooleanHolderAlt> alts = new ArrayList<>();

    @Subscribe
    public void onAlt(BooleanHolderAlt event) {
        alts.add(event);
    }

    @Before
    public void setUp() {
        // the trial-prompt gate: five earlier uses and no saved prompt time keep the prompt
        CommonUtilKt.getEncryptedPrefs(RuntimeEnvironment.getApplication()).edit().putLong("tuc", 5L).commit();
        MainApplication.eventBus.register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Off the bus first, so nothing posted during teardown reaches the test.
        MainApplication.eventBus.unregister(this);
        if (headUnit != null) {
            // Only the plug-in test sets headUnit; it unplugs and waits up to 15 s for the
            // controller to go before stopping the head unit.
            usbChanged(false);
            CarConnectionTest.waitFor(() -> service.controller == null, 15000L);
            headUnit.stop();
        }
        if (controller != null) {
            // Only tests that went through startService have a controller; it is stopped and taken
            // off the bus by hand.
            controller.running.set(false);
            MainApplication.eventBus.unregister(controller);
        }
        serviceController.destroy();
    }

    private void startService() {
        serviceController = Robolectric.buildService(LorlaNorService.class).create();
        service = serviceController.get();
        // Separate from service.controller; videoStart checks its skipPrompt, and teardown stops
        // it.
        controller = new CarConnectionController(1, service);
    }

    /** USB_CHANGED as the system sends it, through the manifest's receiver to the service. */
    private void usbChanged(boolean connected) {
        // The returned controller replaces the old one, so service is read again from it.
        serviceController = CarConnectionTest.usbChanged(serviceController, connected);
        service = serviceController.get();
    }

    @Test
    public void plugInOfAnUnpaidUserShowsTheOverlayAndATickingCountdown() throws Exception {
        System.setProperty("lanberex.link.usb0", HeadUnitLink.BOX);
        headUnit = new HeadUnitStandIn().start();
        usbChanged(true);
        // tuc at 5 from setUp leaves skipPrompt false, so the video start will post the trial
        // events.
        assertFalse(service.controller.skipPrompt);
        // the video start after the init steps posts the trial events
        assertTrue("connection " + service.controller + ", sent: " + String.join("\n", new ArrayList<>(headUnit.received)),
                CarConnectionTest.waitFor(() -> service.notifyService.owner != null && service.notifyService.owner.chronometerAttached.get(), 45000L));
        OverlayManager owner = service.notifyService.owner;
        assertTrue(owner.overlayAttached.get());
        assertTrue(owner.overlayView.isAttachedToWindow());
        assertTrue(owner.textView.isAttachedToWindow());
        assertTrue(owner.textView.getText().toString().endsWith(com.alvanor.tool.encrypter.SR.z4()));
        assertTrue(owner.running.get());
        // The countdown shows whole seconds as plain digits.
        int first = Integer.parseInt(owner.chronometer.getText().toString());

        // VideoEncoder posts the same type with highFps (false here) while the countdown runs
        MainApplication.eventBus.post(new BooleanHolder());
        // 2.5 s of ticks follow. The post above must neither remove the overlay nor restart the
        // count, so the shown number falls by 1 to 3.
        waitTicks(2500);
        assertTrue(owner.overlayView.isAttachedToWindow());
        int shown = Integer.parseInt(owner.chronometer.getText().toString());
        assertTrue("ticked from " + first + " to " + shown, shown < first && shown >= first - 3);
        // counter[0] runs one below the shown number, e.g. 6 while 7 is shown.
        assertEquals(shown - 1, service.notifyService.counter[0]);
    }

    private void videoStart(boolean freeTrial) {
        videoStart(freeTrial, android.os.SystemClock.elapsedRealtime());
    }

    private void videoStart(boolean freeTrial, long startTime) {
        if (service == null) {
            // The first call builds the service; a second call in the same test reuses it.
            startService();
        }
        assertFalse(controller.skipPrompt);
        // The user's freeTrial flag matches the value posted below.
        MainApplication.getUserInfo(service).getExtraInfo().freeTrial = freeTrial;
        // what the controller's video start posts when neither quickRetry nor skipPrompt is set
        BooleanHolder trial = new BooleanHolder();
        trial.value = freeTrial;
        MainApplication.eventBus.post(trial);
        // Only a non-trial start posts a start time; the countdown counts from it.
        if (!freeTrial) {
            TimestampHolder start = new TimestampHolder();
            start.timestamp = startTime;
            MainApplication.eventBus.post(start);
        }
        // Runs the main-looper work the posts queued, so owner and its views exist on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitTicks(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Sleeps in 50 ms steps and runs the ready main-looper work after each step, for at least
        // millis of wall-clock time.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aTapOnTheCountdownRemovesItAndPostsBooleanHolderAlt() {
        videoStart(false);
        OverlayManager owner = service.notifyService.owner;
        CountdownView chronometer = owner.chronometer;
        // a logged-in user also gets the close tip
        MainApplication.getUserInfo(service).setUid(7L);
        MainApplication.getUserInfo(service).setToken("token");
        chronometer.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(owner.chronometerAttached.get());
        assertNull(owner.chronometer);
        // The local chronometer reference, taken before the tap, shows the view has left the
        // window.
        assertFalse(chronometer.isAttachedToWindow());
        assertEquals(1, alts.size());
        // One BooleanHolderAlt with value true follows the tap.
        assertTrue(alts.get(0).value);
        assertEquals(service.getString(com.alvanor.lanberex.R.string.overview_close_tip), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // the overlay and its text stay until tapped themselves
        assertTrue(owner.overlayView.isAttachedToWindow());
        TextView text = owner.textView;
        // Both the text and the overlay's first child take a tap; afterwards the text and overlay
        // are gone and owner's fields are cleared.
        text.performClick();
        ((android.view.ViewGroup) owner.overlayView).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text.isAttachedToWindow());
        assertNull(owner.textView);
        assertFalse(owner.overlayAttached.get());
    }

    @Test
    public void theCountdownRunsFromTheVideoStartToZeroAndStopsWithoutItsView() throws Exception {
        // a start 8.5 s ago leaves 2 s
        videoStart(false, android.os.SystemClock.elapsedRealtime() - 8500L);
        OverlayManager owner = service.notifyService.owner;
        // With 2 s left the first value shown is "2"; 3.5 s later it reads "0", and the countdown
        // view stays attached.
        assertEquals("2", owner.chronometer.getText().toString());
        waitTicks(3500);
        assertEquals("0", owner.chronometer.getText().toString());
        assertTrue(owner.chronometerAttached.get());

        // a later start whose chronometer is tapped away before 0: the ticks stop, nothing throws
        videoStart(false, android.os.SystemClock.elapsedRealtime() - 8500L);
        // owner is read again, as the second start may give notifyService a new OverlayManager.
        owner = service.notifyService.owner;
        owner.chronometer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap stops the ticks at once; the following 3.5 s must pass without errors and with
        // the overlay still up.
        assertFalse(owner.running.get());
        waitTicks(3500);
        assertTrue(owner.overlayAttached.get());
    }

    @Test
    public void freeTrialUserGetsTheHintWithoutCountdown() {
        videoStart(true);
        OverlayManager owner = service.notifyService.owner;
        // A free-trial start shows only the text: no overlay, no countdown and nothing ticking.
        assertNotNull(owner.textView);
        assertTrue(owner.textView.isAttachedToWindow());
        assertFalse(owner.overlayAttached.get());
        assertNull(owner.chronometer);
        assertFalse(owner.running.get());
    }
}
