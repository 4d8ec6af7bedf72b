package com.android.server.display;

// Stand-in for the system's native display control behind DisplayControl (SurfaceFlinger), which
// Robolectric lacks: the host has no physical display whose power the app could switch, so the list
// of physical displays is empty (registered in src/test/resources/robolectric.properties).

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.server.display.DisplayControl", isInAndroidSdk = false)
public class ShadowDisplayControl {
    /**
     * Only this method is replaced; the rest of DisplayControl keeps its framework code under
     * Robolectric.
     */
    @Implementation
    protected static long[] getPhysicalDisplayIds() {
        return new long[0];
    }
}
