package app.model;

/** Second immutable wrapper around a long. */
public final class LongHolderAlt {
    /**
     * Same shape as LongHolder, but the two types are not interchangeable.
     */
    public final long value;

    public LongHolderAlt(long value) {
        this.value = value;
    }
}
