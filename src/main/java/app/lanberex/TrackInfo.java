/*
 * Mutable track metadata. Any mode except 1 starts every field empty or zero, while mode 1 leaves
 * the strings null.
 */
package app.lanberex;

public final class TrackInfo {
    public String title;
    public String albumTitle;
    public String artist;
    public int duration;

    public TrackInfo(int mode) {
        if (mode != 1) {
            title = "";
            albumTitle = "";
            artist = "";
            this.duration = 0;
        }
    }
}
