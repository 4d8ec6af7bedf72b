package com.aliyun.sls.android.producer;

/**
 * Stand-in for the Aliyun SLS Android SDK's send-result callback (not served): told the result of
 * each record the client keeps (0 = ok), the record count and their size in bytes.
 */
public interface LogProducerCallback {
    void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes);
}
