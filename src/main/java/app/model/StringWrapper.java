package app.model;

/** Immutable wrapper around a String. */
public final class StringWrapper {
    /**
     * May be null; the constructor stores the argument without checking it.
     */
    public final String text;

    public StringWrapper(String text) {
        this.text = text;
    }
}
