/*
 * Runs LorlaNorService's car connection against a HeadUnitStandIn: a USB_CHANGED broadcast with a
 * connected port status starts the service, whose controller runs the session with the head unit,
 * and a disconnected status tears it down. The head unit records every request it receives in
 * order, so the tests check the exchange, the commands it answers and the cleanup afterwards.
 * Seen, registered on the application bus, collects stop requests and voice starts. tearDown
 * unplugs and waits for the controller to clear, destroys the service, and restores the usb0
 * property and the two config settings one test changes.
 */
package com.alvanor.lanberex.conn;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.hardware.usb.UsbPortStatus;
import android.os.Looper;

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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.MainApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import io.netty.handler.codec.http.FullHttpResponse;
import org.greenrobot.eventbus.Subscribe;

import app.model.LongIntPair;
import app.model.PhoneModeCommand;
import app.model.VoiceAssistantEvent;

import app.zenmeren.CarConnectionController;
import headunit.HeadUnitLink;
import headunit.HeadUnitStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car connection from USB plug-in to unplug, against the head-unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarConnectionTest {
    /**
     * Shared by setUp, tearDown and the tests; service and controller stay null until the first
     * usbChanged call.
     */
    HeadUnitStandIn headUnit;
    LorlaNorService service;
    ServiceController<LorlaNorService> controller;
    Application app;
    final Seen seen = new Seen();

    @Before
    public void setUp() throws Exception {
        // Set before the service exists and cleared in tearDown, so no other test sees it.
        System.setProperty("lanberex.link.usb0", HeadUnitLink.BOX);
        app = RuntimeEnvironment.getApplication();
        headUnit = new HeadUnitStandIn();
        MainApplication.eventBus.register(seen);
    }

    @After
    public void tearDown() throws Exception {
        // Only when a connection is still up: unplug and wait up to 15 s for the controller to
        // clear, so the session has ended before the head unit stops.
        if (service != null && service.controller != null) {
            usbChanged(false);
            waitFor(() -> service.controller == null, 15000L);
        }
        if (controller != null) {
            controller.destroy();
        }
        headUnit.stop();
        MainApplication.eventBus.unregister(seen);
        System.clearProperty("lanberex.link.usb0");
        // the settings headUnitCommandsTakeEffect changed, back to their defaults
        Config config = MainApplication.getConfig(app);
        config.setDayNightToggle(false);
        config.setAutoStart(null);
    }

    /** USB_CHANGED as the system sends it, through the manifest's receiver to the service. */
    void usbChanged(boolean connected) {
        // The controller is kept across calls, so a later plug-in or unplug reaches the same
        // service instance.
        controller = usbChanged(controller, connected);
        service = controller.get();
    }

    /**
     * USB_CHANGED as the system sends it: the manifest's receiver starts the service (created on the
     * first call) with the PcUsbPortChanged aim. Returns the service's controller.
     */
    public static ServiceController<LorlaNorService> usbChanged(ServiceController<LorlaNorService> controller, boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.intent.action.pc.USB_CHANGED");
        // The first UsbPortStatus argument, the current mode, is 2 when connected and 0 when not;
        // every other field is zero.
        intent.putExtra("portStatus", new UsbPortStatus(connected ? 2 : 0, 0, 0, 0, 0, 0));
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to the manifest receiver, which asks for the service
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        // Drains every recorded service start and keeps the last one with aim PcUsbPortChanged, so
        // starts left over in the queue are consumed and not mistaken for this one.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if ("PcUsbPortChanged".equals(next.getStringExtra("aim"))) {
                started = next;
            }
        }
        if (controller == null) {
            // Only the first call builds and creates the service, with this intent; later calls
            // reuse it and start it again.
            controller = Robolectric.buildService(LorlaNorService.class, started).create();
        }
        // Robolectric only records the start the receiver asked for, so the command is delivered
        // to the service here directly.
        controller.get().onStartCommand(started, 0, 1);
        return controller;
    }

    /**
     * Polls every 20 ms, idling the main looper between checks, and returns false once the time
     * limit has passed; a condition that is already true returns at once without idling.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
        return true;
    }

    @Test
    public void plugInRunsTheControlSessionAndUnplugGoesIdle() throws Exception {
        headUnit.start();
        usbChanged(true);
        // The controller and projectStarted are set by the time onStartCommand returns; the rest
        // of the session is waited for below.
        assertNotNull(service.controller);
        assertTrue(service.projectStarted.get());

        // The received list goes into the failure message, so a stalled exchange shows how far it
        // got.
        assertTrue("event channel " + headUnit.received, waitFor(() -> eventChannelUp(), 30000L));
        assertTrue("feedback", waitFor(() -> headUnit.received.contains("POST /feedback"), 15000L));
        String exchange = String.join("\n", new ArrayList<>(headUnit.received));
        // The first four requests come in a fixed order: auth setup, SETUP, the info GET and
        // RECORD; the commands may come later in any order, so only their presence is checked.
        assertEquals("POST /auth-setup", headUnit.received.get(0));
        assertTrue(exchange, headUnit.received.get(1).startsWith("SETUP rtsp://"));
        assertEquals("GET /info", headUnit.received.get(2));
        assertTrue(exchange, headUnit.received.get(3).startsWith("RECORD rtsp://"));
        assertTrue(exchange, headUnit.received.contains("POST /command modesChanged"));
        assertTrue(exchange, headUnit.received.contains("POST /command disableBluetooth"));

        // Kept to check the old connection's counters after the service has dropped it.
        CarConnectionController connection = service.controller;
        usbChanged(false);
        assertTrue("idle", waitFor(() -> service.controller == null && !service.projectStarted.get(), 15000L));
        // every session stopped and the next plug-in makes a new connection
        assertEquals(0, connection.activeSessions.get());
        assertFalse(connection.configManager.running.get());
        assertFalse(service.busy.get());
        usbChanged(true);
        // A new plug-in must build a new controller and not reuse the old one.
        assertNotSame(connection, service.controller);
        assertNotNull(service.controller);
    }

    @Test
    public void headUnitCommandsTakeEffect() throws Exception {
        Config config = MainApplication.getConfig(app);
        // The auto-start entry joins package and activity with &; tearDown resets both settings.
        config.setDayNightToggle(true);
        config.setAutoStart(new String[] {"com.example.nav&com.example.nav.MainActivity"});
        headUnit.start();
        usbChanged(true);
        // the make the iAP2 identification gives: one whose head unit takes the map forwards
        service.controller.sessionState.deviceInfo.setManufacturer("Honda");
        service.controller.sessionState.deviceInfo.setModel("Civic");
        assertTrue("event channel " + headUnit.received, waitFor(() -> eventChannelUp(), 30000L));
        // the info step posts the head unit's own night mode before RECORD; the command comes after it
        assertTrue(headUnit.awaitRequest("RECORD", 15000L));

        // setNightMode with nightMode true: the session stores 1 and the system UiModeManager is
        // switched to night mode.
        FullHttpResponse reply = headUnit.command("setNightMode", params("nightMode", true));
        assertEquals(200, reply.status().code());
        assertEquals(1, service.controller.sessionState.deviceInfo.nightMode);
        assertEquals(UiModeManager.MODE_NIGHT_YES, app.getSystemService(UiModeManager.class).getNightMode());

        // the head unit takes the main audio: the reply and the modesChanged sent back show it
        NSDictionary resource = params("resourceID", 2);
        resource.put("transferType", 1);
        NSArray resources = new NSArray(resource);
        reply = headUnit.command("changeModes", params("resources", resources));
        NSDictionary state = (NSDictionary) ((NSDictionary) HeadUnitStandIn.body(reply)).get("params");
        NSDictionary audio = (NSDictionary) ((NSArray) state.get("resources")).objectAtIndex(0);
        assertEquals(2, ((NSNumber) audio.get("resourceID")).intValue());
        assertEquals(2, ((NSNumber) audio.get("entity")).intValue());
        // At least two, because the session start already sent one modesChanged before this one.
        assertTrue(waitFor(() -> count("POST /command modesChanged") >= 2, 5000L));

        // the head unit asks for the phone's screen: the box sets up the screen stream
        assertEquals(200, headUnit.command("requestUI", params("url", "oem:home")).status().code());
        // The screen-stream SETUP is told apart from the session's first SETUP by type=110 in its
        // request line.
        assertTrue(String.join("\n", new ArrayList<>(headUnit.received)),
                waitFor(() -> new ArrayList<>(headUnit.received).stream().anyMatch(r -> r.startsWith("SETUP") && r.contains("type=110")), 5000L));

        // the voice key (long press, as the config wants) starts the voice assistant
        assertEquals(200, headUnit.command("requestSiri", params("siriAction", 2)).status().code());
        // Seen.voice counts VoiceAssistantEvents, so any value above zero means one was posted.
        assertTrue(waitFor(() -> seen.voice > 0, 5000L));

        // forceKeyFrame is sent with no params; only the 200 reply is checked.
        assertEquals(200, headUnit.command("forceKeyFrame", null).status().code());

        // the phone-mode launcher alias asks the head unit for its own screen
        MainApplication.eventBus.post(new PhoneModeCommand());
        assertTrue(waitFor(() -> headUnit.received.contains("POST /command requestUI"), 5000L));

        // once the init steps are done: the configured app starts and the map forwards reach :12580
        assertTrue(waitFor(() -> !headUnit.forwarded.isEmpty(), 15000L));
        // the auto-start runs on its own thread, beside the forwards
        Intent[] nav = new Intent[1];
        assertTrue(waitFor(() -> (nav[0] = shadowOf(app).getNextStartedActivity()) != null, 5000L));
        assertEquals("com.example.nav.MainActivity", nav[0].getComponent().getClassName());
        // A route broadcast with KEY_TYPE 10001 and EXTRA_STATE 8 must reach the head unit as a
        // forward whose JSON carries the same KEY_TYPE.
        Intent route = new Intent("AUTONAVI_STANDARD_BROADCAST_SEND");
        route.putExtra("KEY_TYPE", 10001);
        route.putExtra("EXTRA_STATE", 8);
        app.sendBroadcast(route);
        assertTrue(waitFor(() -> new ArrayList<>(headUnit.forwarded).stream().anyMatch(m -> m.contains("\"KEY_TYPE\":10001")), 5000L));
    }

    @Test
    public void infoWithoutDisplayStopsTheConnection() throws Exception {
        // The head unit answers GET /info without a display, so the connection must stop before
        // any RECORD is sent.
        headUnit.infoWithDisplay = false;
        headUnit.start();
        usbChanged(true);
        long id = service.controller.connectionId;
        assertTrue("idle", waitFor(() -> service.controller == null, 30000L));
        // Seen stores a stop as code * 1000 + connection id; e.g. code -300007 with id 5 gives
        // -300007000 + 5 = -300006995.
        assertTrue(seen.stops.contains(-300007L * 1000 + id));
        assertFalse(new ArrayList<>(headUnit.received).stream().anyMatch(r -> r.startsWith("RECORD")));
    }

    /**
     * Copies the list under its lock before counting, so requests the head unit adds meanwhile do
     * not disturb the stream.
     */
    int count(String request) {
        synchronized (headUnit.received) {
            return (int) new ArrayList<>(headUnit.received).stream().filter(request::equals).count();
        }
    }

    static NSDictionary params(String key, Object value) {
        NSDictionary params = new NSDictionary();
        params.put(key, value);
        return params;
    }

    /** What the bus carried: the stop requests (code * 1000 + connection id) and voice starts. */
    public static class Seen {
        final List<Long> stops = new CopyOnWriteArrayList<>();
        volatile int voice;

        @Subscribe
        public void onStop(LongIntPair stop) {
            // count holds the stop code and time the connection id, combined as the class comment
            // gives.
            stops.add(stop.count * 1000L + stop.time);
        }

        @Subscribe
        public void onVoice(VoiceAssistantEvent event) {
            voice++;
        }
    }

    /**
     * A zero wait only checks the channel's current state; an interrupt counts as not up.
     */
    boolean eventChannelUp() {
        try {
            return headUnit.awaitEventChannel(0L);
        } catch (InterruptedException e) {
            return false;
        }
    }
}
