/*
 * Plain holder for one config row: upload flag, config JSON and version.
 */
package app.lanberex;

public final class ConfigRecord {
    public int needUploaded;
    public String config;
    public int version;
}
