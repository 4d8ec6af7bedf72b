/*
 * Runnable tied to a window manager and a view. Only kind 1 acts, removing the view from that
 * manager; every other kind does nothing.
 */
package overlay;

import android.view.View;
import android.view.WindowManager;

import app.pc.PcServiceRunnable;

/**
 * Posted by PcServiceRunnable after it adds its 5x5 overlay window; kind 1 removes that window
 * again.
 */
public final class OverlayTask implements Runnable {
    public final PcServiceRunnable owner;
    public final WindowManager windowManager;
    public final int kind;
    public final View view;

    public OverlayTask(PcServiceRunnable owner, WindowManager windowManager, int kind, View view) {
        this.owner = owner;
        this.windowManager = windowManager;
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                // removeView throws IllegalArgumentException if the view is not attached to this
                // manager, so this may run only once for each add.
                windowManager.removeView(view);
                break;
        }
    }
}
