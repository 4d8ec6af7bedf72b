package app.model;

/** Immutable wrapper around an int. */
public final class IntWrapper {
    /**
     * Fixed at construction; no setter exists.
     */
    public final int value;

    public IntWrapper(int value) {
        this.value = value;
    }
}
