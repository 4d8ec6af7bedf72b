package app.model;

/**
 * Carries a name plus a timestamp value.
 */
public final class TimestampedName {
    /**
     * Both fields start unset: timestamp at 0, name at null.
     */
    public long timestamp;
    public String name;
}
