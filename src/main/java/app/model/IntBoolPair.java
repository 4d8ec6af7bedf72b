package app.model;

/** (intValue, boolValue) pair: a display index and whether that display is on. */
public final class IntBoolPair {
    /**
     * Starts as (0, false); both fields can be changed freely.
     */
    public int intValue;
    public boolean boolValue;
}
