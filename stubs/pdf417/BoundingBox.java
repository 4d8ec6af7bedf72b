package pdf417;

import com.google.zxing.ResultPoint;

/**
 * Stand-in for ZXing's package-private PDF417 BoundingBox, for the dead DetectionResult roles of
 * model.reflect.TaskHolder and app.core2.DispatchHolder: corners b..e (top left, bottom left, top
 * right, bottom right) and the row range h..i.
 */
public final class BoundingBox {
    public final ResultPoint b;
    public final ResultPoint c;
    public final ResultPoint d;
    public final ResultPoint e;
    public final int h;
    public final int i;

    public BoundingBox(ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint topRight, ResultPoint bottomRight) {
        b = topLeft;
        c = bottomLeft;
        d = topRight;
        e = bottomRight;
        h = (int) Math.min(topLeft.getY(), topRight.getY());
        i = (int) Math.max(bottomLeft.getY(), bottomRight.getY());
    }

    public BoundingBox(BoundingBox other) {
        this(other.b, other.c, other.d, other.e);
    }
}
