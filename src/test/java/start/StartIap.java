/*
 * Puts a USB accessory on the shadow UsbManager, then starts a daemon watcher that polls every 5
 * ms, for up to 60 s, until the running service's controller has a USB link with a tool attached.
 * It then starts Iap2Peer on that link's handle and prints new exchanged entries every 20 ms while
 * the link runs. After the link stops, it prints the rest and removes the handle from
 * ShadowSR.handles.
 */
package start;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.tool.encrypter.ShadowSR;

import app.zenmeren.CarConnectionController;
import headunit.Iap2Peer;
import usbsession.UsbConnectionSession;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's iAP2 part: the car's USB accessory goes on the host's USB bus, so the plug-in (the
 * car part of the start) opens the iAP2 link first; the car's side (Iap2Peer) answers on the link,
 * and the iAP2 messages exchanged are printed as they go, until the unplug closes the link.
 */
public final class StartIap {
    private StartIap() {
    }

    /** Puts the car's USB accessory (Google's accessory ids) on the host's USB bus, permission granted. */
    public static UsbDevice attachAccessory(Context context) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18D1, 0x2D00, 0, 0, 0,
                "Stand-in", "Head unit", "1.0", new UsbConfiguration[0], "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    // The serial reader hands back the same serial given to the builder, whatever
                    // package asks.
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    public static void run(Application app) {
        attachAccessory(app);
        System.out.println("iAP2: the car's USB accessory is on the bus");
        Thread watcher = new Thread(() -> {
            try {
                UsbConnectionSession link = null;
                long end = System.currentTimeMillis() + 60000L;
                while (link == null && System.currentTimeMillis() < end) {
                    LorlaNorService service = LorlaNorService.instance;
                    CarConnectionController connection = service == null ? null : service.controller;
                    if (connection != null && connection.usbLink.tool != null) {
                        link = connection.usbLink;
                    }
                    Thread.sleep(5L);
                }
                if (link == null) {
                    System.out.println("iAP2: the link was not opened");
                    return;
                }
                // The handle is read once the tool exists. It keys both the peer's link and the
                // ShadowSR.handles entry removed at the end.
                long handle = link.tool.handle;
                Iap2Peer car = Iap2Peer.onUsbLink(handle).start();
                int printed = 0;
                // Stops when the link's running flag drops after the unplug, or 120 s past the
                // first deadline, whichever comes first.
                while (link.running.get() && System.currentTimeMillis() < end + 120000L) {
                    printed = print(car, printed);
                    Thread.sleep(20L);
                }
                car.stop();
                // Printing once more after stop catches entries added between the last pass and
                // the stop.
                print(car, printed);
                ShadowSR.handles.remove(handle);
                System.out.println("iAP2: link closed (" + car.received.size() + " packets from the box)");
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the watcher without printing.
                Thread.currentThread().interrupt();
            }
        }, "StartIapThread");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Prints from index from up to the size seen on entry, and returns that size as the next
     * start. Nothing is printed twice, and entries added meanwhile wait for the next call.
     */
    private static int print(Iap2Peer car, int from) {
        int n = car.exchanged.size();
        for (int i = from; i < n; i++) {
            System.out.println("  iAP2 " + car.exchanged.get(i));
        }
        return n;
    }
}
