package app.model;

/** Tiny mutable boolean carrier. */
public final class BooleanHolder {
    /**
     * Defaults to false; writes carry no synchronization or visibility guarantee.
     */
    public boolean value;
}
