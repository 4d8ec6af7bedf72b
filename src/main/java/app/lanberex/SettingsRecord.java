package app.lanberex;

/**
 * The extra login and service state kept in UserInfo (its "extraInfo" JSON). Every field starts
 * non-null: empty strings, false flags and serviceId -1. pro, multi, expireAt and serviceId come
 * only from the server's status answer; freeTrial and highFps stay false unless a record says so.
 */
public final class SettingsRecord {
    public String account = "";
    public boolean pro = false;
    public boolean multi = false;
    public String user = "";
    public String password = "";
    public String expireAt = "";
    public long serviceId = -1;
    public boolean freeTrial = false;
    public boolean highFps = false;
}
