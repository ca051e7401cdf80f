/*
 * Compares Comparable values in natural order when order is 0 and in reverse order for any other
 * value. The shared ASCENDING and DESCENDING instances are what reversed() switches between.
 */
package app.order;

import java.util.Comparator;

import checks.NullCheck;

public final class OrderComparator implements Comparator {
    public static final OrderComparator ASCENDING = new OrderComparator(0);
    public static final OrderComparator DESCENDING = new OrderComparator(1);
    public final int order;

    public OrderComparator(int order) {
        this.order = order;
    }

    @Override
    public final Comparator reversed() {
        // Any nonzero order counts as descending, so reversing it yields ASCENDING.
        return this.order != 0 ? ASCENDING : DESCENDING;
    }

    @Override
    public final int compare(Object a, Object b) {
        Comparable first = (Comparable) a;
        Comparable second = (Comparable) b;
        // The casts run before the null checks, so a non-Comparable argument fails with
        // ClassCastException first. The descending branch swaps the receiver: comparing 3 with 5
        // gives a positive result.
        switch (this.order) {
            case 0:
                NullCheck.parameterNotNull(first, "a");
                NullCheck.parameterNotNull(second, "b");
                return first.compareTo(second);
            default:
                NullCheck.parameterNotNull(first, "a");
                NullCheck.parameterNotNull(second, "b");
                return second.compareTo(first);
        }
    }
}
