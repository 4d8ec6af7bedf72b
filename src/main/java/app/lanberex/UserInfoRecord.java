/*
 * Plain userinfo row read by DataProviderHelper; extraInfo holds JSON text.
 */
package app.lanberex;

public final class UserInfoRecord {
    public long uid;
    public String token;
    public long did;
    public String extraInfo;
}
