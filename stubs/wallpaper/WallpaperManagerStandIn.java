package wallpaper;

// Stand-in for the system's wallpaper service under Robolectric (registered in
// src/test/resources/robolectric.properties): Robolectric's own WallpaperManager shadow fails on
// SDK 35 (NoClassDefFoundError: android/app/wallpaper/WallpaperDescription). It keeps the last
// bitmap set, as the system wallpaper.

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class WallpaperManagerStandIn {
    /** The system wallpaper last set. */
    public static volatile Bitmap wallpaper;

    private static int id;

    @Implementation
    protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
        wallpaper = bitmap;
        return ++id;
    }
}
