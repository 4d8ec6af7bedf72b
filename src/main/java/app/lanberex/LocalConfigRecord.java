package app.lanberex;

/**
 * Row of the localconfig table; uploaded resets to 0 when its JSON changes.
 */
public final class LocalConfigRecord {
    public int uploaded;
    public String localConfig;
}
