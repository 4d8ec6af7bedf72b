package app.model;

/**
 * Immutable wrapper around a long.
 */
public final class LongHolder {
    /**
     * Final, so the value is fixed once the constructor returns.
     */
    public final long value;

    public LongHolder(long value) {
        this.value = value;
    }
}
