package app.lanberex;

/**
 * Every field starts non-null: empty strings, false flags and timeout -1.
 */
public final class SettingsRecord {
    public String host = "";
    public boolean enabled = false;
    public boolean secure = false;
    public String user = "";
    public String password = "";
    public String token = "";
    public long timeout = -1;
}
