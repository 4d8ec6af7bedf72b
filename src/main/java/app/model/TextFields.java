package app.model;

/**
 * Four mutable text values.
 */
public final class TextFields {
    /**
     * All four fields stay null until a caller assigns them.
     */
    public String first;
    public String second;
    public String third;
    public String fourth;
}
