package com.aliyun.sls.android.producer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Aliyun SLS Android SDK's producer client (not served): nothing is sent; every
 * record it is given is kept in memory, in order, and the callback is told the result.
 */
public class LogProducerClient {
    public final LogProducerConfig config;
    private final LogProducerCallback callback;
    private final List<Log> logs = Collections.synchronizedList(new ArrayList<>());

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) throws LogProducerException {
        this.config = config;
        this.callback = callback;
    }

    /**
     * Ignores flush and sends nothing; the SDK ships records to the endpoint, right away when
     * flush is 1.
     */
    public void addLog(Log log, int flush) {
        logs.add(log);
        if (callback != null) {
            int bytes = 0;
            for (Map.Entry<String, String> e : log.getContent().entrySet()) {
                bytes += e.getKey().length() + (e.getValue() == null ? 0 : e.getValue().length());
            }
            callback.onCall(0, null, null, bytes, bytes);
        }
    }

    public List<Log> getLogs() {
        return logs;
    }
}
