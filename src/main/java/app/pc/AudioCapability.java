package app.pc;

/**
 * One audio format entry of the car's info reply (DeviceInfo.capabilities): input format bits (a),
 * output format bits (b), stream type (c) and audio type name (d).
 */
public final class AudioCapability {
    public int a;
    public int b;
    public int c;
    public String d;
}
