package pdf417;

/**
 * Stand-in for ZXing's package-private PDF417 Codeword (merged with BarcodeMetadata), for the dead
 * DetectionResult roles of model.reflect.TaskHolder and app.core2.DispatchHolder. Only the members
 * they call: the column count, value, row number (row count for the metadata entry).
 */
public final class Codeword {
    public int columnCount;
    public int value;
    /**
     * Starts at 0 here, where ZXing's Codeword starts rowNumber at -1 for an unknown row.
     */
    public int rowNumber;
    public int bucket;

    public Codeword(int value, int bucket) {
        this.value = value;
        this.bucket = bucket;
    }

    // Row number taken from the row-indicator value: three rows per indicator group, the bucket
    // picks the row inside it.
    public void setRowNumberAsRowIndicatorColumn() {
        rowNumber = (value / 30) * 3 + bucket / 3;
    }
}
