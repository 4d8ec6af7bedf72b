package com.aliyun.sls.android.core.configuration;

/**
 * Stand-in for the Aliyun SLS Android SDK's credentials record (not served).
 */
public class Credentials {
    public String instanceId;
    public String endpoint;
    public String project;
    public String accessKeyId;
    public String accessKeySecret;
}
