package app.model;

/**
 * Plain data holder: a byte array and an int offset.
 */
public final class ByteSlice {

    public final byte[] data;

    /**
     * Stored as given; the constructor does not check the offset against the array bounds.
     */
    public final int offset;

    public ByteSlice(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }
}
