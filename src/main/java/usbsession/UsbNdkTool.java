package usbsession;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Two tools under one name, chosen by kind. Kind 0: the USB link to a phone in accessory mode,
 * opened from the host side; {@link #handle} is the opened device's file descriptor, which the
 * native sender writes to. Kind 1: a hint shown as a toast for {@link #duration} ms.
 */
public final class UsbNdkTool {
    /** Google's accessory-mode vendor id and its product ids 0x2D00..0x2D05. */
    public static final int ACCESSORY_VENDOR_ID = 0x18D1;

    public final Context context;
    public final int kind;
    public final Object usbManager;
    public final Object connected = new AtomicBoolean(false);
    public long handle;
    public UsbDeviceConnection connection;
    /** How long the hint stays, in ms. */
    public long duration;
    /** The hint time as the overview screen sets it (ms); used when duration is not set. */
    public int ndkHandle;

    public UsbNdkTool(Context context, int kind) {
        this.context = context;
        this.kind = kind;
        this.usbManager = kind == 0 ? context.getSystemService(Context.USB_SERVICE) : null;
    }

    public static boolean isAccessory(UsbDevice device) {
        int product = device.getProductId();
        return device.getVendorId() == ACCESSORY_VENDOR_ID && product >= 0x2D00 && product <= 0x2D05;
    }

    public boolean openAccessory(UsbDevice device) {
        UsbDeviceConnection opened = ((UsbManager) usbManager).openDevice(device);
        if (opened == null) {
            return false;
        }
        if (device.getInterfaceCount() > 0 && !opened.claimInterface(device.getInterface(0), true)) {
            opened.close();
            return false;
        }
        connection = opened;
        handle = opened.getFileDescriptor();
        return true;
    }

    /** Ends the link: nothing is sent after this. */
    public synchronized void stop() {
        ((AtomicBoolean) connected).set(false);
        close();
    }

    public synchronized void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        handle = 0;
    }

    /** Shows the text as a toast on the main thread for the set time. */
    public void showToast(String text) {
        long shownFor = duration > 0 ? duration : ndkHandle;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Toast toast = Toast.makeText(context, text, shownFor > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.show();
            if (shownFor > 0) {
                handler.postDelayed(toast::cancel, shownFor);
            }
        });
    }
}
