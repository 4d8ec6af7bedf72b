package app.model;

/**
 * Three mutable text values plus an int.
 */
public final class ThreeStringsInt {
    /**
     * Starts as three nulls and a count of 0.
     */
    public String first;
    public String second;
    public String third;
    public int count;
}
