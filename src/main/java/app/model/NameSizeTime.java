package app.model;

/**
 * (name, size, time) snapshot.
 */
public final class NameSizeTime {
    /**
     * Starts as (null, 0, 0); no field is validated.
     */
    public String name;
    public int size;
    public long time;
}
