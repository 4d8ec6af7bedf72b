package pdf417;

import app.core2.DispatchHolder;

/**
 * Stand-in for ZXing's package-private PDF417 DetectionResultRowIndicatorColumn, for the dead
 * DetectionResult role of model.reflect.TaskHolder: a DispatchHolder column (type 9) with its
 * codewords, bounding box and side.
 */
public final class RowIndicatorColumn extends DispatchHolder {
    public final Object codewords;
    public final Object boundingBox;
    public final boolean isLeft;

    public RowIndicatorColumn(BoundingBox boundingBox, boolean isLeft) {
        super(9, new BoundingBox(boundingBox), new Codeword[boundingBox.maxY - boundingBox.minY + 1]);
        codewords = secondary;
        this.boundingBox = primary;
        this.isLeft = isLeft;
    }

    // Drops the codewords whose row number lies beyond the metadata's row count.
    public void removeIncorrectCodewords(Codeword[] codewords, Codeword metadata) {
        for (int row = 0; row < codewords.length; row++) {
            if (codewords[row] != null && codewords[row].rowNumber > metadata.rowNumber)
                codewords[row] = null;
        }
    }

    public int imageRowToCodewordIndex(int imageRow) {
        return imageRow - ((BoundingBox) boundingBox).minY;
    }
}
