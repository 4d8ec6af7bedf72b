package connection;

import android.content.Context;

import crypto.CloudTask;

/**
 * The service's holder PcServiceRunnable kind 0 works on: the context and the CloudTask made from
 * it once, after the media stop key.
 */
public final class ConnectionManager {
    public final Context context;
    public CloudTask cloudTask;

    public ConnectionManager(Context context) {
        this.context = context;
    }
}
