/*
 * Gets the changed key as arg from the observed UserInfo. The work is posted to the UI thread
 * because update may arrive on another thread, and the activity's views may only be touched on the
 * UI thread.
 */
package app.lanberex;

import com.alvanor.lanberex.UserInfo;
import com.alvanor.user.UserConfigActivity;

import java.util.Observable;
import java.util.Observer;

/**
 * Keeps UserConfigActivity in step with UserInfo. Every change re-syncs the view state on the UI
 * thread; a login change ("uid") or a service-status change also redraws the QR code, whose content
 * depends on both.
 */
public final class ConfigChangeObserver implements Observer {

    public final UserConfigActivity activity;

    public ConfigChangeObserver(UserConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void update(Observable observable, Object arg) {
        activity.runOnUiThread(() -> {
            activity.syncLoginState();
            if ("uid".equals(arg) || UserInfo.ServiceStatusChangeTag.equals(arg)) {
                activity.refreshQrCode();
            }
        });
    }
}
