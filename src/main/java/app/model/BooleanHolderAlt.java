package app.model;

/** Second mutable boolean carrier. */
public final class BooleanHolderAlt {
    /**
     * Defaults to false; a separate type from BooleanHolder.
     */
    public boolean value;
}
