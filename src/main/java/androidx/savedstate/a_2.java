package androidx.savedstate;

import android.annotation.SuppressLint;
import android.os.Bundle;

import checks.NullCheck;

import maps.LinkedEntryMap;

import state.StateOwner;

@SuppressLint({"RestrictedApi"})
public final class a_2 {
    public boolean b;
    public Bundle c;
    public boolean d;
    public final LinkedEntryMap<String, b_2> a = new LinkedEntryMap<>();

    public interface b_2 {
        Bundle a();
    }

    public interface a_3 {
        void a(StateOwner owner);
    }

    // Returns the nested bundle stored under key and removes it, so a second call for the same key
    // returns null. Throws unless d is set.
    public final Bundle a(String key) {
        if (!this.d) {
            throw new IllegalStateException(("You can consumeRestoredStateForKey only after super.onCreate of corresponding component").toString());
        }
        Bundle restored = this.c;
        Bundle result = null;
        if (restored != null) {
            result = restored.getBundle(key);
            Bundle current = this.c;
            if (current != null) {
                current.remove(key);
            }
            Bundle remaining = this.c;
            // Once every key has been taken, c is dropped, and later calls return null without a
            // lookup.
            if (remaining == null || remaining.isEmpty()) {
                this.c = null;
            }
        }
        return result;
    }

    // Registers provider under key. Entries are appended at the tail, so registration order is
    // kept. A key already present throws and leaves the earlier provider in place.
    public final void b(String key, b_2 provider) {
        NullCheck.parameterNotNull(provider, "provider");
        LinkedEntryMap<String, b_2> map = this.a;
        LinkedEntryMap.Entry<String, b_2> entry = map.getEntry(key);
        Object existing;
        if (entry != null) {
            existing = entry.value;
        } else {
            // Append the provider as the new tail of the linked map
            LinkedEntryMap.Entry<String, b_2> newEntry = new LinkedEntryMap.Entry<>(key, provider);
            map.size++;
            LinkedEntryMap.Entry<String, b_2> tail = map.tail;
            if (tail == null) {
                map.head = newEntry;
            } else {
                tail.next = newEntry;
                newEntry.previous = tail;
            }
            map.tail = newEntry;
            existing = null;
        }
        if (existing != null) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered".toString());
        }
    }
}
