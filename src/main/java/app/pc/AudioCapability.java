/*
 * Plain mutable record with no behaviour; every field is public and stays 0 or null until someone
 * assigns it.
 */
package app.pc;

/**
 * One audio format entry of the car's info reply (DeviceInfo.capabilities): input format bits (inputFormats),
 * output format bits (outputFormats), stream type (type) and audio type name (audioType).
 */
public final class AudioCapability {
    public int inputFormats;
    public int outputFormats;
    public int type;
    public String audioType;
}
