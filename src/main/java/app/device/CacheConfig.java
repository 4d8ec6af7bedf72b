package app.device;

import app.util.AppUtils;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The logger of BackendApi's HttpLoggingInterceptor: each line goes to the app log under the tag
 * "OkHttp". kind is the merged-lambda selector the caller passes (15).
 */
public final class CacheConfig implements HttpLoggingInterceptor.Logger {
    public final int kind;

    public CacheConfig(int kind) {
        this.kind = kind;
    }

    @Override
    public void log(String message) {
        AppUtils.logDebug("OkHttp", message);
    }
}
