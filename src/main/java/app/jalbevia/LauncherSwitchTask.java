/*
 * Switches the default home app and the screen rotation one way or back, then notifies listeners
 * on the application event bus. Mode 0 saves the current home package in
 * LorlaNorService.LAUNCHER_PACKAGE, makes com.android.launcher3 the home and targets rotation 0.
 * Any other mode puts the saved package back and targets rotation 3. A rotation change is posted
 * as a VideoRotationEvent after a 2 s wait, and a LauncherRestoreEvent follows when the home was
 * changed.
 */
package app.jalbevia;

import android.content.Context;

import app.model.VideoRotationEvent;
import app.pc.LauncherRestoreEvent;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;

public final class LauncherSwitchTask implements Runnable {
    public final Context context;
    public final int mode;

    @Override
    public final void run() {
        boolean rotated;
        int mode = this.mode;
        Context context = this.context;
        boolean homeSwitched = false;
        switch (mode) {
            case 0:
                // Switch to the stock launcher and reset a non-default rotation
                if (SystemUtils.getUserRotation(context) != 0) {
                    rotated = true;
                } else {
                    rotated = false;
                }
                String homePackage = SystemUtils.getHomePackage(context);
                if (!homePackage.equals("com.android.launcher3")) {
                    LorlaNorService.LAUNCHER_PACKAGE = homePackage;
                    SystemUtils.setDefaultHome(context, "com.android.launcher3");
                    // homeSwitched is set whenever launcher3 was not the home, whether or not
                    // setDefaultHome found a matching activity. An empty result from
                    // getHomePackage also counts as a different home.
                    homeSwitched = true;
                }
                if (rotated) {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException ignored) {
                    }
                    MainApplication.eventBus.post(new VideoRotationEvent(0));
                }
                if (homeSwitched) {
                    try {
                        // With no rotation posted the wait is 2 s. Otherwise it adds 500 ms to the
                        // 2 s rotation wait, so the home event follows the rotation event at 2.5
                        // s.
                        Thread.sleep(!rotated ? 2000L : 500L);
                    } catch (InterruptedException ignored) {
                    }
                    MainApplication.eventBus.post(new LauncherRestoreEvent());
                }
                break;
            default:
                // Restore the previous launcher and rotation
                if (SystemUtils.getHomePackage(context).equals("com.android.launcher3")) {
                    // Restores from LorlaNorService.LAUNCHER_PACKAGE, and only when launcher3 is
                    // the current home.
                    SystemUtils.setDefaultHome(context, LorlaNorService.LAUNCHER_PACKAGE);
                    homeSwitched = true;
                }
                // getUserRotation reads a missing user_rotation setting as 3, so on this path it
                // counts as already at the target and no rotation event is posted.
                if (3 != SystemUtils.getUserRotation(context)) {
                    rotated = true;
                } else {
                    rotated = false;
                }
                if (rotated) {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException ignored) {
                    }
                    MainApplication.eventBus.post(new VideoRotationEvent(3));
                }
                if (homeSwitched) {
                    try {
                        Thread.sleep(!rotated ? 2000L : 500L);
                    } catch (InterruptedException ignored) {
                    }
                    MainApplication.eventBus.post(new LauncherRestoreEvent());
                }
                break;
        }
    }

    public LauncherSwitchTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }
}
