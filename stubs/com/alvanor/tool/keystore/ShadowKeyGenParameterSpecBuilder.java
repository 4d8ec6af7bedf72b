package com.alvanor.tool.keystore;

// Robolectric shadow that puts the Android Keystore stand-in (StandInAndroidKeyStore) in place
// before the first key is asked for: MasterKey builds a KeyGenParameterSpec before it opens the
// keystore. Registered in src/test/resources/robolectric.properties.

import org.robolectric.annotation.Implements;

@Implements(className = "android.security.keystore.KeyGenParameterSpec$Builder")
public class ShadowKeyGenParameterSpecBuilder {
    static {
        StandInAndroidKeyStore.install();
    }
}
