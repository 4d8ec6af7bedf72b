/*
 * One class serving two uses, chosen by kind at construction. Kind 0 gets the UsbManager and can
 * open an accessory device, keeping its connection, and its file descriptor as handle, until
 * close. With kind 1, usbManager is null, so only showToast applies.
 */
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
 * Two tools merged in one class; the kind selects.
 * Kind 0: the USB-accessory tool. Tells a device in accessory mode apart, opens it, and keeps the
 * connection's descriptor as the handle the native writes go to ({@code SR.y4(handle, ...)}).
 * Kind 1: a toast that shows a text for {@code duration} milliseconds, from any thread.
 */
public final class UsbNdkTool {
    private final Context context;
    public final Object usbManager;
    /**
     * Declared as Object but always holds an AtomicBoolean; close clears it.
     */
    public final Object connected = new AtomicBoolean(false);
    /**
     * The connection's file descriptor while it is open, 0 after close.
     */
    public long handle;
    /**
     * Read when the toast runs, not when it is posted.
     */
    public long duration;
    private UsbDeviceConnection connection;

    public UsbNdkTool(Context context, int kind) {
        this.context = context;
        this.usbManager = kind == 0 ? context.getSystemService(Context.USB_SERVICE) : null;
    }

    /** Google's accessory-mode vendor id with one of the accessory product ids. */
    public static boolean isAccessory(UsbDevice device) {
        int pid = device.getProductId();
        return device.getVendorId() == 0x18D1 && pid >= 0x2D00 && pid <= 0x2D05;
    }

    public boolean openAccessory(UsbDevice device) {
        // Needs kind 0, as usbManager is null otherwise; a null from openDevice returns false and
        // leaves handle as it was.
        connection = ((UsbManager) usbManager).openDevice(device);
        if (connection == null) {
            return false;
        }
        handle = connection.getFileDescriptor();
        return true;
    }

    /**
     * synchronized so that two concurrent closes cannot both close the same connection.
     */
    public synchronized void close() {
        ((AtomicBoolean) connected).set(false);
        if (connection != null) {
            connection.close();
            connection = null;
        }
        handle = 0;
    }

    public void stop() {
        close();
    }

    public void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A Toast must be made on a looper thread, hence the post; a duration of 3000
                // gives LENGTH_LONG, and 2000 or less gives LENGTH_SHORT.
                Toast.makeText(context, text, duration > 2000L ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
