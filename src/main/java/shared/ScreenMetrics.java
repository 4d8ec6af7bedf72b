/*
 * Immutable holder of three values that the constructor sets once and does not check.
 */
package shared;

/**
 * Size of the default display in pixels and its density scale (1.0 is 160 dpi).
 */
public final class ScreenMetrics {
    public final int width;
    public final int height;
    /**
     * A density of 2.0 therefore means 320 dpi.
     */
    public final float density;

    public ScreenMetrics(int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
    }
}
