/*
 * Static helper that builds an ordered map from a list of pairs.
 */
package collect;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pairs.ValuePair;

public final class MapFactory {
    private MapFactory() {
    }

    // A map of first to second for each pair, in list order; a later pair with the same key wins.
    public static <K, V> Map<K, V> fromPairs(List<ValuePair<K, V>> pairs) {
        // LinkedHashMap keeps an overwritten key at its first position, so (a,1),(b,2),(a,3) gives
        // {a=3, b=2}.
        Map<K, V> map = new LinkedHashMap<>();
        for (ValuePair<K, V> pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
