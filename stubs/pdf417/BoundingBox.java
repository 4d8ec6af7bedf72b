package pdf417;

import com.google.zxing.ResultPoint;

/**
 * Stand-in for ZXing's package-private PDF417 BoundingBox, for the dead DetectionResult roles of
 * model.reflect.TaskHolder and app.core2.DispatchHolder: corners (top left, bottom left, top
 * right, bottom right) and the row range minY..maxY.
 */
public final class BoundingBox {
    public final ResultPoint topLeft;
    public final ResultPoint bottomLeft;
    public final ResultPoint topRight;
    public final ResultPoint bottomRight;
    public final int minY;
    public final int maxY;

    /**
     * Takes no image and needs all four corners, where ZXing's BoundingBox takes the bit matrix
     * and fills a missing corner from the image edge.
     */
    public BoundingBox(ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint topRight, ResultPoint bottomRight) {
        this.topLeft = topLeft;
        this.bottomLeft = bottomLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        minY = (int) Math.min(topLeft.getY(), topRight.getY());
        maxY = (int) Math.max(bottomLeft.getY(), bottomRight.getY());
    }

    public BoundingBox(BoundingBox other) {
        this(other.topLeft, other.bottomLeft, other.topRight, other.bottomRight);
    }
}
