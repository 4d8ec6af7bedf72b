package app.resources;

/**
 * A holder R8 merged several classes into (kind chooses the role). Kind 3 is one field of a HID
 * report: its bit offset (start) and bit width (length), its logical min and max, and range.
 */
public final class ResourceEntry {
    public final int kind;
    public int start;
    public int length;
    public int min;
    public int max;
    public int range;

    public ResourceEntry(int kind) {
        this.kind = kind;
    }
}
