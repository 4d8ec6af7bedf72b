/*
 * Stores the head unit's manufacturer and model in the service's "head_unit" preferences, then
 * logs them at debug level.
 */
package app.util;

import com.alvanor.lanberex.conn.LorlaNorService;

/**
 * Network-side helpers of the connection. applyDeviceInfo runs on Lineage builds once the local
 * address is known: it records which head unit (manufacturer, model) the box is attached to.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static void applyDeviceInfo(LorlaNorService service, String manufacturer, String model) {
        // Mode 0 is MODE_PRIVATE. apply() updates the in-memory preferences at once and writes to
        // disk in the background. A null value removes its key instead of storing null.
        service.getSharedPreferences("head_unit", 0).edit()
                .putString("manufacturer", manufacturer)
                .putString("model", model)
                .apply();
        AppUtils.logDebug("NetworkUtils", "head unit " + manufacturer + " " + model);
    }
}
