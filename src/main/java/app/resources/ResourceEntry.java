/*
 * One mutable record that serves several roles; kind is fixed at construction and tells which
 * group of public fields holds data, while the rest stay 0.
 */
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
    // Kind 2: a resource constraint of the car's changeModes (resourceID, transfer type and
    // priority, take and borrow constraints).
    public int resourceId;
    public int transferType;
    public int transferPriority;
    public int takeConstraint;
    public int borrowConstraint;
    // A descriptor value InfoStep reads (touchValueX/touchValueY from the last HID descriptor).
    public int value;

    /**
     * Only kind is set here; every other field starts at 0 and is filled by the caller for its
     * role.
     */
    public ResourceEntry(int kind) {
        this.kind = kind;
    }
}
