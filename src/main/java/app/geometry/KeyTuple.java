package app.geometry;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;
import java.util.Objects;

/**
 * Value key of two int pairs and a channel group. Any of the three may be null.
 */
public final class KeyTuple {
    public final DataCharacter first;
    public final DataCharacter second;
    public final FinderPattern third;

    public KeyTuple(DataCharacter first, DataCharacter second, FinderPattern group) {
        this.first = first;
        this.second = second;
        this.third = group;
    }

    @Override
    public final boolean equals(Object object) {
        return (object instanceof KeyTuple) && Objects.equals(this.first, ((KeyTuple) object).first) && Objects.equals(this.second, ((KeyTuple) object).second) && Objects.equals(this.third, ((KeyTuple) object).third);
    }

    @Override
    public final int hashCode() {
        // XOR keeps equal tuples hashing equal, but swapping first and second gives the same hash.
        return Objects.hashCode(this.first) ^ Objects.hashCode(this.second) ^ Objects.hashCode(this.third);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[ ").append(this.first).append(" , ").append(this.second).append(" : ");
        Object groupId;
        if (this.third == null) {
            groupId = "null";
        } else {
            // Only the group id is printed, not the group, e.g. "[ a , b : 7 ]".
            groupId = Integer.valueOf(this.third.getValue());
        }
        String ret = builder.append(groupId).append(" ]").toString();
        return ret;
    }
}
