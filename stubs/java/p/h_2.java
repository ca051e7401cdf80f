// Stand-in for AndroidX collection's ArrayMap (served only as an AAR), under the generated name the
// app uses; a java.util map does the same work here.
package p;

import java.util.HashMap;

public class h_2<K, V> extends HashMap<K, V> {
}
