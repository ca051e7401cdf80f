/*
 * Static helper that reads a Collection's size directly, without iterating, and falls back to a
 * fixed guess for other iterables.
 */
package collect;

import java.util.Collection;

public final class CollectionSizes {
    private CollectionSizes() {
    }

    // The size of a collection; 10 for an iterable whose size is not known up front.
    public static int sizeOrDefault(Iterable<?> iterable) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : 10;
    }
}
