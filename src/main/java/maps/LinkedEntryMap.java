/*
 * Plain linked structure whose public head, tail and size are edited directly by outside code.
 */
package maps;

// A map kept as a doubly linked list of entries in insertion order. Callers append at the tail
// themselves and keep size up to date.
public class LinkedEntryMap<K, V> {
    public Entry<K, V> head;
    public Entry<K, V> tail;
    public int size;

    // Returns the entry whose key equals key, or null.
    public Entry<K, V> getEntry(K key) {
        Entry<K, V> entry = this.head;
        // Linear scan from head. equals is called on stored keys, so they must be non-null, and
        // with duplicate keys the first match is returned.
        while (entry != null && !entry.key.equals(key)) {
            entry = entry.next;
        }
        return entry;
    }

    public static class Entry<K, V> {
        public final K key;
        public final V value;
        public Entry<K, V> next;
        public Entry<K, V> previous;

        public Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }
}
