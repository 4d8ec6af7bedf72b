/*
 * Waits for a requested width, height and density to take effect on the display, then announces
 * the change and refits the wallpaper. It polls the live screen metrics. Only on a match does it
 * broadcast the new size, send the launcher package a reset broadcast with pixel and physical
 * sizes, and set a wallpaper chosen by aspect ratio. If the metrics never match or the wait is
 * interrupted, it does nothing.
 */
package app.jalbevia;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.WindowManager;

import com.alvanor.lanberex.LocalConfig;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.R;
import com.alvanor.lanberex.conn.LorlaNorService;

import java.io.IOException;

import app.util2.CommonUtilKt;
import shared.ScreenMetrics;
import app.util.AppUtils;

public final class ScreenSizeTask implements Runnable {
    public final Context context;
    /**
     * Expected density in dots per inch. It is compared with the float density factor times 160,
     * truncated to int, so a factor of 2.0 matches 320.
     */
    public final int density;
    public final int height;
    public final int width;

    @Override
    public final void run() {
        Thread.currentThread().setName("ScreenSizeChangeThread");
        boolean matched = false;
        int attempt = 0;
        // Wait until the new screen size is applied
        while (attempt < 25) {
            attempt++;
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
                break;
            }
            ScreenMetrics screenMetrics = CommonUtilKt.readScreenMetrics(this.context);
            if (screenMetrics.width == this.width && screenMetrics.height == this.height
                    && ((int) (screenMetrics.density * 160.0f)) == this.density) {
                matched = true;
                break;
            }
        }
        if (matched) {
            Intent screenSizeIntent = new Intent("android.intent.action.pc.PC_SCREEN_SIZE_CHANGED");
            screenSizeIntent.putExtra("width", this.width);
            screenSizeIntent.putExtra("height", this.height);
            screenSizeIntent.putExtra("density", this.density);
            LorlaNorService.postBroadcast(screenSizeIntent);
            try {
                Intent launcherIntent = new Intent("com.okcaros.launcher.OpenApiBroadcast");
                launcherIntent.setPackage("com.okcaros.launcher");
                launcherIntent.putExtra("aim", "ActionScreenSizeChangeReset");
                int widthPhysical;
                int heightPhysical = 0;
                try {
                    LocalConfig localConfig = MainApplication.getLocalConfig(this.context);
                    widthPhysical = localConfig.getWidthPhysical();
                    heightPhysical = localConfig.getHeightPhysical();
                } catch (Throwable e) {
                    // heightPhysical keeps its initial 0 here, so a config failure falls back to
                    // both defaults below.
                    widthPhysical = 0;
                }
                // Values under 10 are treated as unset: width becomes 210 and height becomes 98. A
                // reading of 0 or 5 is replaced, while 12 is kept.
                if (widthPhysical < 10) {
                    widthPhysical = 210;
                }
                int screenHeightPhysical = heightPhysical < 10 ? 98 : heightPhysical;
                launcherIntent.putExtra("screenWpx", this.width);
                launcherIntent.putExtra("screenHpx", this.height);
                launcherIntent.putExtra("screenWphysical", widthPhysical);
                launcherIntent.putExtra("screenHphysical", screenHeightPhysical);
                launcherIntent.putExtra("homeIconSizeFactor", 1.9f);
                launcherIntent.putExtra("homeIconLabelSizeFactor", 1.0f);
                launcherIntent.putExtra("drawerIconSizeFactor", 1.7f);
                launcherIntent.putExtra("drawerIconLabelSizeFactor", 1.0f);
                // Flag 32 is Intent.FLAG_INCLUDE_STOPPED_PACKAGES, so the launcher receives the
                // broadcast even if it has not been started.
                launcherIntent.setFlags(32);
                this.context.sendBroadcast(launcherIntent);
                AppUtils.logDebug("SystemCall", "Notify ScreenSizeChange To com.okcaros.launcher");
            } catch (Throwable e) {
                AppUtils.logDebug("SystemCall", e.getMessage());
            }
            ScreenMetrics currentMetrics = CommonUtilKt.readScreenMetrics(this.context);
            float screenWidth = currentMetrics.width;
            float screenHeight = currentMetrics.height;
            float aspectRatio = screenWidth / screenHeight;
            int wallpaperRes = R.mipmap.wallpaper_noraml;
            // The aspect ratio picks the image. 1920x720 gives 2.67 and takes the wide one,
            // 720x1280 gives 0.56 and takes the vertical one, and 1280x720 gives 1.78 and keeps
            // the normal one.
            if (aspectRatio >= 2.5f) {
                wallpaperRes = R.mipmap.wallpaper_wide;
            } else if (aspectRatio <= 1.0f) {
                wallpaperRes = R.mipmap.wallpaper_vertical;
            }
            WallpaperManager manager = WallpaperManager.getInstance(this.context);
            WindowManager windowManager = (WindowManager) this.context.getSystemService("window");
            Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), wallpaperRes);
            // Scale the wallpaper so it covers the whole screen
            float scale = Math.max(screenWidth / bitmap.getWidth(), screenHeight / bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            try {
                // A failed wallpaper write is ignored, so the task still ends without error.
                manager.setBitmap(scaledBitmap);
            } catch (IOException ignored) {
            }
        }
    }

    public ScreenSizeTask(Context context, int width, int height, int density) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.density = density;
    }
}
