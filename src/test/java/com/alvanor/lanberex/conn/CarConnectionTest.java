package com.alvanor.lanberex.conn;

import android.app.Application;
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

import java.util.function.BooleanSupplier;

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
    HeadUnitStandIn headUnit;
    LorlaNorService service;
    ServiceController<LorlaNorService> controller;
    Application app;

    @Before
    public void setUp() throws Exception {
        System.setProperty("lanberex.link.usb0", HeadUnitLink.BOX);
        app = RuntimeEnvironment.getApplication();
        headUnit = new HeadUnitStandIn();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null && service.controller != null) {
            usbChanged(false);
            waitFor(() -> service.controller == null, 15000L);
        }
        if (controller != null) {
            controller.destroy();
        }
        headUnit.stop();
    }

    /** USB_CHANGED as the system sends it, through the manifest's receiver to the service. */
    void usbChanged(boolean connected) {
        Intent intent = new Intent("android.intent.action.pc.USB_CHANGED");
        intent.putExtra("portStatus", new UsbPortStatus(connected ? 2 : 0, 0, 0, 0, 0, 0));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if ("PcUsbPortChanged".equals(next.getStringExtra("aim"))) {
                started = next;
            }
        }
        if (service == null) {
            controller = Robolectric.buildService(LorlaNorService.class, started).create();
            service = controller.get();
        }
        service.onStartCommand(started, 0, 1);
    }

    static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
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
        assertNotNull(service.controller);
        assertTrue(service.projectStarted.get());

        assertTrue("event channel", waitFor(() -> eventChannelUp(), 30000L));
        assertTrue("feedback", waitFor(() -> headUnit.received.contains("POST /feedback"), 15000L));
        String exchange = String.join("\n", headUnit.received);
        assertEquals("POST /auth-setup", headUnit.received.get(0));
        assertTrue(exchange, headUnit.received.get(1).startsWith("SETUP rtsp://"));
        assertEquals("GET /info", headUnit.received.get(2));
        assertTrue(exchange, headUnit.received.get(3).startsWith("RECORD rtsp://"));
        assertTrue(exchange, headUnit.received.contains("POST /command modesChanged"));
        assertTrue(exchange, headUnit.received.contains("POST /command disableBluetooth"));

        CarConnectionController connection = service.controller;
        usbChanged(false);
        assertTrue("idle", waitFor(() -> service.controller == null && !service.projectStarted.get(), 15000L));
        // every session stopped and the next plug-in makes a new connection
        assertEquals(0, connection.retryCount.get());
        assertFalse(connection.configManager.running.get());
        assertFalse(service.busy.get());
        usbChanged(true);
        assertNotSame(connection, service.controller);
        assertNotNull(service.controller);
    }

    boolean eventChannelUp() {
        try {
            return headUnit.awaitEventChannel(0L);
        } catch (InterruptedException e) {
            return false;
        }
    }
}
