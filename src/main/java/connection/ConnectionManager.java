/*
 * Pairs the service context with a MergedHolder slot. contextHolder starts null and is assigned
 * later by its user.
 */
package connection;

import android.content.Context;

import crypto.MergedHolder;

/**
 * The service's holder PcServiceRunnable kind 0 works on: the context and the holder made from it
 * once, after the media stop key.
 */
public final class ConnectionManager {
    public final Context context;
    public MergedHolder contextHolder;

    public ConnectionManager(Context context) {
        this.context = context;
    }
}
