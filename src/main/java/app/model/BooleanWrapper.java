package app.model;

/** Immutable wrapper around a boolean. */
public final class BooleanWrapper {
    /**
     * Fixed at construction; there is no setter.
     */
    public final boolean value;

    public BooleanWrapper(boolean value) {
        this.value = value;
    }
}
