package start;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import static org.robolectric.Shadows.shadowOf;

/** The start's iAP2 part: the car's USB accessory on the bus, and the iAP2 messages exchanged. */
public final class StartIap {
    private StartIap() {
    }

    /** Puts the car's USB accessory (Google's accessory ids) on the host's USB bus, permission granted. */
    public static UsbDevice attachAccessory(Context context) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18D1, 0x2D00, 0, 0, 0,
                "Stand-in", "Head unit", "1.0", new UsbConfiguration[0], "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
