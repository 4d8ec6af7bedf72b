/*
 * Holds one resource's transfer settings: resourceID and transferType start at 0, and the priority
 * and the three constraint fields start at 100. toString renders all six fields as one State{...}
 * string.
 */
package app.pc;

import androidx.activity.result.Strings;

public final class ResourceState {
    public int resourceID = 0;
    public int transferType = 0;
    public int transferPriority = 100;
    public int takeConstraint = 100;
    public int borrowConstraint = 100;
    public int unborrowConstraint = 100;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("State{resourceID=");
        sb.append(this.resourceID);
        sb.append(", transferType=");
        sb.append(this.transferType);
        sb.append(", transferPriority=");
        sb.append(this.transferPriority);
        sb.append(", takeConstraint=");
        sb.append(this.takeConstraint);
        sb.append(", borrowConstraint=");
        sb.append(this.borrowConstraint);
        sb.append(", unborrowConstraint=");
        // The last field and the closing brace are passed to Strings.appendToString, and its
        // result is returned.
        return Strings.appendToString(sb, this.unborrowConstraint, '}');
    }
}
