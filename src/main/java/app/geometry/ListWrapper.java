package app.geometry;

import java.util.ArrayList;

public final class ListWrapper {
    public final int count;
    public final ArrayList items;

    public ListWrapper(int region, ArrayList regions) {
        // The list is copied, so later changes to the caller's list are not seen here.
        this.items = new ArrayList(regions);
        this.count = region;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof ListWrapper)) {
            return false;
        }
        // Equality and hash use only the items. Two wrappers that differ only in count are equal.
        return this.items.equals(((ListWrapper) object).items);
    }

    @Override
    public final int hashCode() {
        return this.items.hashCode();
    }

    @Override
    public final String toString() {
        return "{ " + items + " }";
    }
}
