package com.aliyun.sls.android.producer;

/**
 * Stand-in for the Aliyun SLS Android SDK's producer exception (not served).
 */
public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
