/*
 * Describes one display: pixel size, physical size, maximum frame rate, a feature bitmask and a
 * UUID string. toString renders every field into a single "Display{...}" text, with the uuid
 * wrapped in single quotes.
 */
package app.pc;

import androidx.activity.result.Strings;

public final class DisplayInfo {
    public long features;
    public int heightPhysical;
    public int heightPixels;
    public int maxFps;
    public String uuid;
    public int widthPhysical;
    public int widthPixels;

    public String toString() {
        return Strings.appendToString(new StringBuilder("Display{features=").append(this.features).append(", uuid='").append(this.uuid).append("', heightPhysical=").append(this.heightPhysical).append(", heightPixels=").append(this.heightPixels).append(", maxFPS=").append(this.maxFps).append(", widthPhysical=").append(this.widthPhysical).append(", widthPixels="), this.widthPixels, '}');
    }
}
