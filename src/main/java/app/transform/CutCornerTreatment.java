/*
 * Draws a material-shape corner as one straight diagonal instead of a curve. Example: with size 10
 * and height 0.5, the edge runs from (0, 5) to (5, 0).
 */
package app.transform;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.ShapePath;

public final class CutCornerTreatment extends CornerTreatment {
    @Override
    public final void getCornerPath(ShapePath path, float angle, float height, float size) {
        // Places the start at (0, size * height); the two angles are the start and sweep of the
        // shadow, and the angle argument is not used.
        path.reset(0.0f, size * height, 180.0f, 90.0f);
        // sin(90°) is 1.0 and sin(0°) is 0.0, so the edge ends at (size * height, 0).
        double d = Math.sin(Math.toRadians(90.0f));
        double scale = size;
        double factor = height;
        // End point of the straight edge, scaled by both inputs
        path.lineTo((float)(d * scale * factor), (float)(Math.sin(Math.toRadians(0.0f)) * scale * factor));
    }
}
