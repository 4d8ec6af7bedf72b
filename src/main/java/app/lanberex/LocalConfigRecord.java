package app.lanberex;

/**
 * Row of the localconfig table; uploaded resets to 0 when its JSON changes.
 * needUploaded holds the table's "uploaded" column (positive once pushed).
 */
public final class LocalConfigRecord {
    public int needUploaded;
    public String localConfig;
}
