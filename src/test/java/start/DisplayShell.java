/*
 * Stands in for the device shell in tests. install points ShellExecutor's runner field at an
 * instance, and run splits each command string into wm size and wm density steps that rewrite the
 * Robolectric shadow of the default display. The constructor records the display's width, height
 * and density after turning it, so a reset restores those recorded values.
 */
package start;

import android.view.Display;
import android.view.Surface;

import org.robolectric.shadows.ShadowDisplay;

import shell.ShellExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's shell for ShellExecutor: {@code wm size AxB}, {@code wm density D} and their
 * {@code reset} act on Robolectric's default display as Android's wm does. The size is the
 * display's natural (unrotated) one, so at rotation 1 or 3 the width and height swap. The box
 * stands at rotation 3 (landscape), so the display is put there first.
 */
public final class DisplayShell implements ShellExecutor.Runner {
    private final Display display = ShadowDisplay.getDefaultDisplay();
    private final int width;
    private final int height;
    private final int densityDpi;

    public DisplayShell() {
        // The rotation is set before the dimensions are read, so the values kept for reset are
        // taken with the display already at this rotation.
        shadowOf(display).setRotation(Surface.ROTATION_270);
        width = display.getWidth();
        height = display.getHeight();
        densityDpi = densityDpi();
    }

    /** Installs a DisplayShell as ShellExecutor's runner. */
    public static DisplayShell install() {
        DisplayShell shell = new DisplayShell();
        ShellExecutor.runner = shell;
        return shell;
    }

    @Override
    public synchronized int run(String command) {
        // Commands may be chained by newlines or &&, and every step must be "wm <setting>
        // <value>". The first malformed step returns 127 without running the rest, but steps
        // before it have already taken effect.
        for (String line : command.split("\n|&&")) {
            String[] words = line.trim().split("\\s+");
            if (words.length != 3 || !words[0].equals("wm")) {
                return 127;
            }
            if (words[1].equals("size")) {
                int w = width;
                int h = height;
                if (!words[2].equals("reset")) {
                    String[] size = words[2].split("x");
                    // Rotation 1 or 3 is odd, so the two numbers swap: at rotation 3, "wm size
                    // 1024x600" sets width 600 and height 1024.
                    boolean rotated = display.getRotation() % 2 == 1;
                    w = Integer.parseInt(size[rotated ? 1 : 0]);
                    h = Integer.parseInt(size[rotated ? 0 : 1]);
                }
                shadowOf(display).setWidth(w);
                shadowOf(display).setHeight(h);
                shadowOf(display).setRealWidth(w);
                shadowOf(display).setRealHeight(h);
            } else if (words[1].equals("density")) {
                // A reset restores the density read in the constructor. The density scale is dpi
                // over 160, so 240 dpi gives 1.5.
                int dpi = words[2].equals("reset") ? densityDpi : Integer.parseInt(words[2]);
                shadowOf(display).setDensityDpi(dpi);
                shadowOf(display).setDensity(dpi / 160f);
            } else {
                // An unknown wm setting returns 1 and leaves earlier steps applied.
                return 1;
            }
        }
        return 0;
    }

    private int densityDpi() {
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        display.getRealMetrics(metrics);
        return metrics.densityDpi;
    }
}
