package com.aliyun.sls.android.producer;

import android.content.Context;

/**
 * Stand-in for the Aliyun SLS Android SDK's producer settings (not served): where records would
 * go. Missing endpoint, project or logstore is refused as the SDK refuses them.
 */
public class LogProducerConfig {
    public final String endpoint;
    public final String project;
    public final String logstore;

    /**
     * Ignores context and both keys, which the SDK keeps to sign requests.
     */
    public LogProducerConfig(Context context, String endpoint, String project, String logstore, String accessKeyId, String accessKeySecret) throws LogProducerException {
        if (endpoint == null || endpoint.isEmpty() || project == null || project.isEmpty() || logstore == null || logstore.isEmpty()) {
            throw new LogProducerException("endpoint, project and logstore must be set");
        }
        this.endpoint = endpoint;
        this.project = project;
        this.logstore = logstore;
    }
}
