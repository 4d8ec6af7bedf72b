package com.aliyun.sls.android.core;

import android.content.Context;

import com.aliyun.sls.android.core.configuration.Credentials;
import com.aliyun.sls.android.core.configuration.OptionConfiguration;

/**
 * Stand-in for the Aliyun SLS Android SDK's entry point (not served): remembers the credentials of
 * the first initialisation; later calls return false, as the SDK's do.
 */
public final class SLSAndroid {
    private static Credentials credentials;

    private SLSAndroid() {
    }

    public static synchronized boolean initialize(Context context, Credentials credentials, OptionConfiguration configuration) {
        if (SLSAndroid.credentials != null) {
            return false;
        }
        SLSAndroid.credentials = credentials;
        if (configuration != null) {
            configuration.onConfiguration(credentials);
        }
        return true;
    }
}
