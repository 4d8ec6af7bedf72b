package app.geometry;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;
import java.util.Objects;

/**
 * Value key of two int pairs and a finder pattern. Any of the three may be null.
 */
public final class KeyTuple {
    public final DataCharacter leftChar;
    public final DataCharacter rightChar;
    public final FinderPattern finderPattern;

    public KeyTuple(DataCharacter leftChar, DataCharacter rightChar, FinderPattern finderPattern) {
        this.leftChar = leftChar;
        this.rightChar = rightChar;
        this.finderPattern = finderPattern;
    }

    @Override
    public final boolean equals(Object object) {
        return (object instanceof KeyTuple) && Objects.equals(this.leftChar, ((KeyTuple) object).leftChar) && Objects.equals(this.rightChar, ((KeyTuple) object).rightChar) && Objects.equals(this.finderPattern, ((KeyTuple) object).finderPattern);
    }

    @Override
    public final int hashCode() {
        // XOR keeps equal tuples hashing equal, but swapping leftChar and rightChar gives the same hash.
        return Objects.hashCode(this.leftChar) ^ Objects.hashCode(this.rightChar) ^ Objects.hashCode(this.finderPattern);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[ ").append(this.leftChar).append(" , ").append(this.rightChar).append(" : ");
        Object patternValue;
        if (this.finderPattern == null) {
            patternValue = "null";
        } else {
            // Only the pattern value is printed, not the pattern, e.g. "[ a , b : 7 ]".
            patternValue = Integer.valueOf(this.finderPattern.getValue());
        }
        String ret = builder.append(patternValue).append(" ]").toString();
        return ret;
    }
}
