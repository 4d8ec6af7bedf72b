package app.lanberex;

/**
 * Row of the localconfig table; needUploaded holds the table's "uploaded" column (positive once
 * pushed) and resets to 0 when its JSON changes.
 */
public final class LocalConfigRecord {
    public int needUploaded;
    public String localConfig;
}
