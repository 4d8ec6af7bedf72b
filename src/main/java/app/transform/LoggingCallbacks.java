/*
 * Neither method reads kind: log always forwards the line at debug level and onCall discards every
 * result, so the instance behaves the same whichever kind was passed.
 */
package app.transform;

import app.util.AppUtils;

import com.aliyun.sls.android.producer.LogProducerCallback;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Two callbacks merged in one class; kind is the merged-lambda selector the caller passes.
 * Kind 15: the logger of BackendApi's HttpLoggingInterceptor; each line goes to the app log under
 * the tag "OkHttp". Kind 16: SlsLogSink's send-result callback of the SLS producer client, which
 * ignores the results.
 */
public final class LoggingCallbacks implements HttpLoggingInterceptor.Logger, LogProducerCallback {
    public final int kind;

    public LoggingCallbacks(int kind) {
        this.kind = kind;
    }

    @Override
    public void log(String message) {
        AppUtils.logDebug("OkHttp", message);
    }

    /**
     * Left empty, so send results are not reported from here.
     */
    @Override
    public void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes) {
    }
}
