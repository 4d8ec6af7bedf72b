/*
 * Shared static slot for the log producer client; null until set or after creation fails.
 */
package app.sls;

import com.aliyun.sls.android.producer.LogProducerClient;

/** @noinspection resource*/
public abstract class SlsClientHolder {
    public static LogProducerClient logClient;
}
