package comparators;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class DescendingOrder implements Comparator {

    public static final DescendingOrder INSTANCE = new DescendingOrder();

    @Override
    public final int compare(Object first, Object second) {
        Comparable a = (Comparable) first;
        Comparable b = (Comparable) second;
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        // Operands swapped, so larger values sort first.
        return b.compareTo(a);
    }

    @Override
    public final Comparator reversed() {
        // Returns the ascending singleton; reversing twice gives back INSTANCE.
        return (Comparator) AscendingOrder.INSTANCE;
    }
}
