/*
 * A plain holder: both fields are public, mutable and start null.
 */
package app.iap;

/**
 * Bus event: artwork bytes of the playing track, under the key the now-playing data names it by;
 * iAP2 sends it to the car as a file transfer.
 */
public final class ThumbnailEvent {
    public byte[] data;
    public String key;
}
