package app.model;

/** (count, flag) pair. */
public final class IntBoolPair {
    /**
     * Starts as (0, false); both fields can be changed freely.
     */
    public int intValue;
    public boolean boolValue;
}
