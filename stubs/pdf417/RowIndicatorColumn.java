package pdf417;

import app.core2.DispatchHolder;

/**
 * Stand-in for ZXing's package-private PDF417 DetectionResultRowIndicatorColumn, for the dead
 * DetectionResult role of model.reflect.TaskHolder: a DispatchHolder column (type 9) with its
 * codewords c, bounding box b_3 and side d.
 */
public final class RowIndicatorColumn extends DispatchHolder {
    public final Object c;
    public final Object b_3;
    public final boolean d;

    public RowIndicatorColumn(BoundingBox boundingBox, boolean isLeft) {
        super(9, new BoundingBox(boundingBox), new Codeword[boundingBox.i - boundingBox.h + 1]);
        c = secondary;
        b_3 = primary;
        d = isLeft;
    }

    // Drops the codewords whose row number lies beyond the metadata's row count.
    public void t(Codeword[] codewords, Codeword metadata) {
        for (int row = 0; row < codewords.length; row++) {
            if (codewords[row] != null && codewords[row].f > metadata.f)
                codewords[row] = null;
        }
    }

    public int l(int imageRow) {
        return imageRow - ((BoundingBox) b_3).h;
    }
}
