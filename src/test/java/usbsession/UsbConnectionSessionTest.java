/*
 * Runs an iAP2 session between the app's LorlaNorService and an Iap2Peer playing the car over the
 * USB accessory link. setUp attaches the accessory, sends the vendor USB_CHANGED broadcast so the
 * manifest receiver asks for the service, builds and starts that service from the recorded intent,
 * and opens the peer on the handle of the service's usbLink tool. tearDown stops both ends and
 * removes the handle from ShadowSR. ResetWatch stays registered on the app event bus to see
 * EventReset, while the controller is unregistered. Each test waits on message ids from the peer
 * with five-second limits.
 */
package usbsession;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbPortStatus;
import android.os.Looper;

import app.model.EventReset;
import app.zenmeren.CarConnectionController;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.tool.encrypter.ShadowSR;

import headunit.Iap2Peer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import start.StartIap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** iAP2 over the USB accessory link: the car (Iap2Peer) on the link's SR handle. */
@RunWith(RobolectricTestRunner.class)
public class UsbConnectionSessionTest {
    /**
     * Counts down on the first EventReset; later events change nothing because the latch is
     * already at zero.
     */
    public static final class ResetWatch {
        final CountDownLatch posted = new CountDownLatch(1);

        @Subscribe
        public void onReset(EventReset event) {
            posted.countDown();
        }
    }

    private ServiceController<LorlaNorService> service;
    private CarConnectionController controller;
    private Iap2Peer peer;
    private final ResetWatch watch = new ResetWatch();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        StartIap.attachAccessory(app);
        MainApplication.eventBus.register(watch);
        // plugged in: USB_CHANGED through the manifest's receiver to the service
        Intent intent = new Intent("android.intent.action.pc.USB_CHANGED");
        intent.putExtra("portStatus", new UsbPortStatus(2, 0, 0, 0, 0, 0));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the receiver's startService call, so the intent is taken here
        // and the service is built, created and started by hand; startCommand(0, 1) passes flags 0
        // and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(LorlaNorService.class, started).create().startCommand(0, 1);
        controller = service.get().controller;
        // the network path that EventReset starts is the car connection's own
        MainApplication.eventBus.unregister(controller);
        // Checked before the peer opens on usbLink.tool.handle, so a missing accessory fails here
        // rather than as a timeout inside a test.
        assertTrue(controller.usbLink.accessoryFound.get());
        peer = Iap2Peer.onUsbLink(controller.usbLink.tool.handle).start();
    }

    @After
    public void tearDown() throws Exception {
        MainApplication.eventBus.unregister(watch);
        // Read before usbLink.stop(0), and removed from the static ShadowSR.handles only after
        // both ends have stopped, so the shared map does not carry this test's entry into the next
        // one.
        long handle = controller.usbLink.tool.handle;
        controller.usbLink.stop(0);
        peer.stop();
        ShadowSR.handles.remove(handle);
        service.destroy();
    }

    @Test
    public void identifiedAndAuthenticatedOverTheUsbLinkPostsEventReset() throws Exception {
        // The waits run in sequence: 0x1D02, then the EventReset latch, then 0xAA05, so each step
        // is only checked after the previous one arrived.
        assertNotNull(peer.await(0x1D02, 5000));
        assertTrue(watch.posted.await(5, TimeUnit.SECONDS));
        assertNotNull(peer.await(0xAA05, 5000));
        // the car asked for now-playing updates and got the first one
        assertNotNull(peer.await(0x5001, 5000));
    }

    @Test
    public void aCallStateBroadcastReachesTheCar() throws Exception {
        // The call-state broadcast is only sent once the peer has received 0xAA05.
        assertNotNull(peer.await(0xAA05, 5000));
        Intent call = new Intent("android.intent.action.pc.PC_PHONE_CALL_STATE_UPDATE")
                .putExtra("RemoteID", "+491701234567").putExtra("DisplayName", "Anna")
                .putExtra("Status", 4).putExtra("Direction", 1).putExtra("CallUUID", "c-1");
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(call);
        shadowOf(Looper.getMainLooper()).idle();

        // Picks the 0x4155 packet whose first parameter, decoded with the default charset and
        // trimmed of trailing control characters and spaces, equals the RemoteID sent above; its
        // second parameter must then carry the DisplayName.
        Iap2Peer.Packet update = peer.await(p -> p.messageId() == 0x4155
                && "+491701234567".equals(new String(p.params().get(0)).trim()), 5000);
        assertNotNull(update);
        assertEquals("Anna", new String(update.params().get(1)).trim());
    }
}
