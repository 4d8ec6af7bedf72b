package com.aliyun.sls.android.core.configuration;

/**
 * Stand-in for the Aliyun SLS Android SDK's option hook (not served): called once at
 * initialisation with the credentials in use.
 */
public interface OptionConfiguration {
    void onConfiguration(Credentials credentials);
}
