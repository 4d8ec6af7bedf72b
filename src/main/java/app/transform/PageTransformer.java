package app.transform;

import d6.PathTransform;

public final class PageTransformer extends PathTransform {
    @Override
    public final void transformPage(float height, float size, PathBuilder path) {
        path.start(size * height, 180.0f, 90.0f);
        // sin(90°) is 1.0 and sin(0°) is 0.0, so the edge ends at (size * height, 0).
        double d = Math.sin(Math.toRadians(90.0f));
        double scale = size;
        double factor = height;
        // End point of the straight edge, scaled by both inputs
        path.lineTo((float)(d * scale * factor), (float)(Math.sin(Math.toRadians(0.0f)) * scale * factor));
    }
}
