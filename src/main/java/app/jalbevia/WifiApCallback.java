/*
 * Receives the outcome of the Wi-Fi hotspot start requested by SystemUtils.setWifiAp and logs
 * success or failure after the base callback runs.
 */
package app.jalbevia;

import android.net.ConnectivityManager;

import app.util.AppUtils;

public final class WifiApCallback extends ConnectivityManager.OnStartTetheringCallback {
    @Override
    public final void onTetheringFailed() {
        super.onTetheringFailed();
        AppUtils.logDebug("SystemCall", "enableWifiAp fail");
    }

    @Override
    public final void onTetheringStarted() {
        super.onTetheringStarted();
        AppUtils.logDebug("SystemCall", "enableWifiAp success");
    }
}
