package app.model;

/**
 * Mutable (first, second, name) snapshot.
 */
public final class IntPairWithName {
    /**
     * Starts as (0, 0, null); each field can be changed on its own.
     */
    public int first;
    public int second;
    public String name;
}
