package start;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;

import com.alvanor.lanberex.conn.LorlaNorService;

import java.io.File;

import device.AlvanorDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's service part: host() gives the box's devices; run() binds LorlaNorService as another app would, calls two binder codes
 * (version, device id), sends a vendor media key broadcast and prints what each did.
 */
public final class StartService {
    private static final String DESCRIPTOR = "com.alvanor.lanberex.conn.ILorlaNorService";

    private StartService() {
    }

    /**
     * The host's devices, before the boot: the device files under target/device (the /dev/alvanor
     * driver stand-in behind it) and a shell whose wm commands act on Robolectric's display.
     */
    public static void host() {
        // Set before the installers run; the path is absolute, resolved against the JVM's working
        // directory at this moment.
        System.setProperty("lanberex.device.root", new File("target/device").getAbsolutePath());
        AlvanorDevice.install();
        DisplayShell.install();
    }

    public static void run(Application app) throws Exception {
        LorlaNorService service = LorlaNorService.instance;
        Intent intent = new Intent(app, LorlaNorService.class);
        // the host hands a binding client what the running service's onBind returns
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        // A one-element array because the anonymous ServiceConnection can only capture effectively
        // final locals; it stays null until the looper is idled.
        IBinder[] bound = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric delivers onServiceConnected on the main looper, so without this idle
        // bound[0] would still be null and the next line would throw NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("service bound: " + bound[0].getInterfaceDescriptor());
        System.out.println("binder code 3 (version code): " + call(bound[0], 3).readInt());
        System.out.println("binder code 9 (device id): " + call(bound[0], 9).readString());

        // KEYCODE_MEDIA_PLAY is 126, the number printed below; broadcasts are also delivered on
        // the main looper, hence the second idle before reading what was dispatched.
        app.sendBroadcast(new Intent("pc.intent.action.MEDIA_KEY").putExtra("action", KeyEvent.KEYCODE_MEDIA_PLAY));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("vendor broadcast pc.intent.action.MEDIA_KEY (action=126) dispatched:");
        // Prints, in the order recorded by the shadow AudioManager, every media key event it
        // dispatched, as down for ACTION_DOWN and up for any other action.
        for (KeyEvent key : shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents()) {
            System.out.println("  key " + key.getKeyCode()
                    + (key.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
        }
    }

    /**
     * Writes only the interface token, with no arguments, and sends flags 0, a two-way call, so
     * reply is filled when transact returns. The reply is rewound to position 0 before
     * readException, which throws if the service wrote an exception header; otherwise the caller
     * reads the result from there.
     */
    private static Parcel call(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        binder.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }
}
