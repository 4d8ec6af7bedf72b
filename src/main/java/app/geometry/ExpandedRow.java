/*
 * Holds a row number and its own copy of a pairs list. Equality, hash and text come from the pairs
 * alone, so two rows hash alike whenever their pairs match in order.
 */
package app.geometry;

import java.util.ArrayList;

public final class ExpandedRow {
    public final int rowNumber;
    public final ArrayList pairs;

    public ExpandedRow(int rowNumber, ArrayList pairs) {
        // The list is copied, so later changes to the caller's list are not seen here.
        this.pairs = new ArrayList(pairs);
        this.rowNumber = rowNumber;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof ExpandedRow)) {
            return false;
        }
        // Equality and hash use only the pairs. Two rows that differ only in rowNumber are equal.
        return this.pairs.equals(((ExpandedRow) object).pairs);
    }

    @Override
    public final int hashCode() {
        return this.pairs.hashCode();
    }

    @Override
    public final String toString() {
        // A row whose pairs list prints as [a, b] prints as "{ [a, b] }".
        return "{ " + pairs + " }";
    }
}
