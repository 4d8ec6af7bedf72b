package start;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbPortStatus;
import android.os.Looper;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import org.greenrobot.eventbus.Subscribe;

import java.util.function.BooleanSupplier;

import app.model.LongIntPair;
import app.model.PhoneModeCommand;
import app.model.VoiceAssistantEvent;
import app.zenmeren.CarConnectionController;
import headunit.HeadUnitLink;
import headunit.HeadUnitStandIn;
import io.netty.handler.codec.http.FullHttpResponse;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's car part: with the head-unit stand-in serving on its link, USB_CHANGED (connected)
 * goes to the app; the control exchange, the head unit's commands and what they did are printed,
 * then USB_CHANGED (disconnected), the teardown and the idle state.
 */
public final class StartConnection {
    private StartConnection() {
    }

    public static void run(Application app) throws Exception {
        HeadUnitStandIn headUnit = new HeadUnitStandIn().start();
        // The property is set for the whole run and cleared in the finally block.
        System.setProperty("lanberex.link.usb0", HeadUnitLink.BOX);
        Bus bus = new Bus();
        MainApplication.eventBus.register(bus);
        try {
            System.out.println("head unit: " + headUnit.address.getHostAddress() + " control port " + headUnit.controlPort
                    + ", event port " + headUnit.eventPort + "; the box's link: " + HeadUnitLink.BOX);
            LorlaNorService service = usbChanged(app, true);
            CarConnectionController connection = service.controller;
            System.out.println("plugged in: connection " + connection.connectionId + ", projectStarted=" + service.projectStarted.get());
            boolean up = waitFor(() -> up(headUnit) && headUnit.received.contains("POST /feedback"), 30000L);
            System.out.println("advert " + (headUnit.serviceType != null ? "sent and found" : "not asked for") + ", event channel " + (up ? "up" : "NOT up"));
            System.out.println("control exchange (box -> head unit, answer):");
            printExchange(headUnit, 0);
            if (!up) {
                return;
            }
            // Records the index of the first message after the handshake, so the next
            // printExchange shows only what the commands caused.
            int seen = headUnit.received.size();

            System.out.println("head unit commands (event channel):");
            show(headUnit, "setNightMode", params("nightMode", true));
            System.out.println("    night flag: " + connection.sessionState.deviceInfo.nightMode);
            // changeModes carries, under resources, an array of one dictionary {resourceID: 2,
            // transferType: 1}.
            NSDictionary resource = params("resourceID", 2);
            resource.put("transferType", 1);
            show(headUnit, "changeModes", params("resources", new NSArray(resource)));
            show(headUnit, "requestUI", params("url", "oem:home"));
            show(headUnit, "requestSiri", params("siriAction", 2));
            // requestSiri's effect arrives asynchronously as a VoiceAssistantEvent on the app bus,
            // where Bus counts it; this waits up to 3 s.
            waitFor(() -> bus.voice > 0, 3000L);
            System.out.println("    voice assistant started: " + (bus.voice > 0));
            show(headUnit, "forceKeyFrame", null);
            MainApplication.eventBus.post(new PhoneModeCommand());
            waitFor(() -> headUnit.received.contains("POST /command requestUI"), 3000L);
            System.out.println("phone-mode alias -> requestUI sent: " + headUnit.received.contains("POST /command requestUI"));
            Thread.sleep(2500L);
            System.out.println("what the commands led to on the control channel:");
            printExchange(headUnit, seen);
            seen = headUnit.received.size();

            usbChanged(app, false);
            // The unplug counts as done once the service has dropped its controller and
            // projectStarted is false. The earlier connection reference is kept so its channels
            // can still be reported after teardown.
            waitFor(() -> service.controller == null && !service.projectStarted.get(), 15000L);
            System.out.println("unplugged: stop request " + bus.stops + ", sessions still counted " + connection.activeSessions.get()
                    + ", control channel " + (connection.configManager.running.get() ? "open" : "closed")
                    + ", event channel " + (connection.eventSession.running.get() ? "open" : "closed"));
            printExchange(headUnit, seen);
            System.out.println("idle: connection " + (service.controller == null ? "dropped" : "still there")
                    + ", projectStarted=" + service.projectStarted.get());
        } finally {
            MainApplication.eventBus.unregister(bus);
            headUnit.stop();
            System.clearProperty("lanberex.link.usb0");
        }
    }

    private static void show(HeadUnitStandIn headUnit, String type, NSDictionary params) throws Exception {
        FullHttpResponse reply = headUnit.command(type, params);
        Object body = reply == null ? null : HeadUnitStandIn.body(reply);
        System.out.println("  " + type + (params == null ? "" : " " + HeadUnitStandIn.text(params.toJavaObject())) + " -> "
                + (reply == null ? "no reply" : reply.status().code() + (body == null ? "" : " " + HeadUnitStandIn.text(((NSDictionary) body).toJavaObject()))));
    }

    private static void printExchange(HeadUnitStandIn headUnit, int from) {
        // Locks the list so entries appended under the same lock cannot change it mid-walk.
        // answered is read at the same index, so each request lines up with its answer.
        synchronized (headUnit.received) {
            for (int i = from; i < headUnit.received.size(); i++) {
                System.out.println("  " + headUnit.received.get(i) + " -> " + headUnit.answered.get(i));
            }
        }
    }

    private static LorlaNorService usbChanged(Application app, boolean connected) {
        Intent intent = new Intent("android.intent.action.pc.USB_CHANGED");
        // Only the first UsbPortStatus argument differs between plug and unplug.
        intent.putExtra("portStatus", new UsbPortStatus(connected ? 2 : 0, 0, 0, 0, 0, 0));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        LorlaNorService service = LorlaNorService.instance;
        // Drains every service start recorded after the broadcast. Only those with aim
        // PcUsbPortChanged are delivered, directly to the already existing service instance
        // instead of a newly built one.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if ("PcUsbPortChanged".equals(next.getStringExtra("aim"))) {
                System.out.println("USB_CHANGED connected=" + connected + " -> " + next.getComponent().getShortClassName()
                        + " aim=PcUsbPortChanged");
                service.onStartCommand(next, 0, 1);
            }
        }
        return service;
    }

    private static boolean up(HeadUnitStandIn headUnit) {
        try {
            return headUnit.awaitEventChannel(0L);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Each wait step runs the main looper and sleeps 20 ms. The condition is checked once more
     * after the deadline, so the result reflects the final state.
     */
    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
        return condition.getAsBoolean();
    }

    private static NSDictionary params(String key, Object value) {
        NSDictionary params = new NSDictionary();
        params.put(key, value);
        return params;
    }

    /** Prints nothing itself: counts what the bus carried for the printout. */
    public static final class Bus {
        volatile int voice;
        volatile String stops = "";

        @Subscribe
        public void onStop(LongIntPair stop) {
            // stops holds each stop's count followed by a space; for example, it reads "1 " after
            // one stop request with count 1.
            stops += stop.count + " ";
        }

        @Subscribe
        public void onVoice(VoiceAssistantEvent event) {
            voice++;
        }
    }
}
