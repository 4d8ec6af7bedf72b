package comparators;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Natural order; non-Comparable arguments throw ClassCastException at the casts.
 */
public final class AscendingOrder implements Comparator {

    public static final AscendingOrder INSTANCE = new AscendingOrder();

    @Override
    public final int compare(Object first, Object second) {
        Comparable a = (Comparable) first;
        Comparable b = (Comparable) second;
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        return a.compareTo(b);
    }

    @Override
    public final Comparator reversed() {
        // Returns the shared opposite singleton, not a wrapper.
        return (Comparator) DescendingOrder.INSTANCE;
    }
}
