/*
 * Shares one immutable empty map; any put on it throws UnsupportedOperationException.
 */
package collect;

import java.util.Collections;
import java.util.Map;

public final class MapDefaults {
    public static final Map<Object, Object> EMPTY = Collections.emptyMap();

    private MapDefaults() {
    }
}
