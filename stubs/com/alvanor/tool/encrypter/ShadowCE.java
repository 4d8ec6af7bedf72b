package com.alvanor.tool.encrypter;

// Stand-in for the device's native library behind com.alvanor.tool.encrypter.CE (JNI), used when
// the app runs under Robolectric (registered in src/test/resources/robolectric.properties).
// f() gives key material made fresh for this run, not the native's key.

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.alvanor.tool.encrypter.CE")
public class ShadowCE {
    private static byte[] keyMaterial;

    /** 64 bytes: the caller takes the first 32 as its send key. */
    @Implementation
    protected static synchronized byte[] f() {
        if (keyMaterial == null) {
            keyMaterial = new byte[64];
            new SecureRandom().nextBytes(keyMaterial);
        }
        return keyMaterial.clone();
    }
}
