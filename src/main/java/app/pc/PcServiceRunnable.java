/*
 * Runs one of five service tasks, chosen by kind, on whatever thread executes it. Kind 0 sends a
 * key code and creates the connection manager's context holder if it is missing. Kind 1 prepares
 * USB, kind 2 ends the process after a delay, and kind 3 resets state and asks the upgrade service
 * to clear local update APKs. Any other kind attaches a tiny overlay view. Kinds 1 and 2 block in
 * Thread.sleep, so running them on the main thread would stall it.
 */
package app.pc;

import android.content.Intent;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.model.VideoRotationEvent;
import app.jalbevia.SystemUtils;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.lanberex.updrage.UpgradeService;
import connection.ConnectionManager;
import app.model.EventReset;
import crypto.MergedHolder;
import overlay.OverlayTask;

public final class PcServiceRunnable implements Runnable {
    public final int kind;
    public final LorlaNorService service;

    public PcServiceRunnable(LorlaNorService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public void run() {
        int i = kind;
        LorlaNorService lorlaNorService = service;
        switch (i) {
            case 0:
                lorlaNorService.dispatchKeyCode(86);
                ConnectionManager manager = lorlaNorService.connectionManager;
                // The holder is created only once; later runs leave an existing one untouched.
                if (manager.contextHolder == null) {
                    manager.contextHolder = new MergedHolder(manager.context);
                    return;
                }
                return;
            case 1:
                String homePackage = SystemUtils.getHomePackage(lorlaNorService);
                if (homePackage.equals(LorlaNorService.LAUNCHER_PACKAGE)) {
                    // The rotation event is posted only when the current home app is the service's
                    // own launcher package.
                    MainApplication.eventBus.post(new VideoRotationEvent(3));
                }
                // The USB switch and connect chain run only after more than 120000 ms of uptime;
                // at 90000 ms, for example, this block is skipped and only configureUsbFunctions
                // below runs.
                if (SystemClock.elapsedRealtime() > 120000) {
                    int usbMode = SystemUtils.readDeviceValue();
                    if (usbMode != 2) {
                        SystemUtils.setUsbMode(2, lorlaNorService);
                        try {
                            // Gives the mode change one second before the connect chain starts;
                            // the pause is skipped when the mode already reads 2, and an interrupt
                            // only cuts it short.
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                        }
                    }
                    SystemUtils.startConnectChain(lorlaNorService);
                }
                lorlaNorService.configureUsbFunctions();
                // Set only after configureUsbFunctions returns, on both the early and the late
                // uptime path.
                lorlaNorService.usbPortReady = true;
                return;
            case 2:
                try {
                    // An interrupt only cuts the wait short; the exit still happens.
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                }
                System.exit(0);
                return;
            case 3:
                // EventReset is posted first, screen settings are reapplied next, and the upgrade
                // service request is sent last.
                MainApplication.eventBus.post(new EventReset());
                lorlaNorService.applyScreenSettings();
                int idleState = UpgradeService.idleState;
                // The package is set, so this service intent is explicit; the requested action
                // travels in the "aim" extra.
                Intent intent = new Intent("com.alvanor.lanberex.UpgradeService");
                intent.setPackage("com.alvanor.lanberex");
                intent.putExtra("aim", "pc.intent.action.CLEAR_LOCAL_UPDATE_APKS");
                lorlaNorService.startService(intent);
                return;
            default:
                WindowManager systemService = (WindowManager) lorlaNorService.getSystemService("window");
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(2038);
                LinearLayout linearLayout = new LinearLayout(lorlaNorService);
                // A 5 by 5 pixel view is added through the window manager, and OverlayTask is
                // posted to run 100 ms later with the same manager and view.
                layoutParams.width = 5;
                layoutParams.height = 5;
                layoutParams.format = -2;
                layoutParams.flags |= 8;
                layoutParams.flags |= 256;
                layoutParams.gravity = 85;
                systemService.addView(linearLayout, layoutParams);
                linearLayout.postDelayed(new OverlayTask(this, systemService, 1, linearLayout), 100L);
                return;
        }
    }
}
