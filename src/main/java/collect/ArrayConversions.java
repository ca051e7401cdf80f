/*
 * Static helper whose list writes through to the array; add or remove on it throws
 * UnsupportedOperationException.
 */
package collect;

import java.util.Arrays;
import java.util.List;

public final class ArrayConversions {
    private ArrayConversions() {
    }

    // A fixed-size list view over the array, in array order.
    public static <T> List<T> toList(T[] array) {
        return Arrays.asList(array);
    }
}
