/*
 * Keeps saved-state providers under unique string keys and hands out nested bundles from a
 * restored state one key at a time. registerSavedStateProvider appends to components by linking
 * entries into the LinkedEntryMap directly, while consumeRestoredStateForKey removes each key it
 * reads from restoredState. Reading is allowed only once isRestored is true, and each key can be
 * consumed once, after which it yields null.
 */
package androidx.savedstate;

import android.annotation.SuppressLint;
import android.os.Bundle;

import checks.NullCheck;

import maps.LinkedEntryMap;

import state.StateOwner;

@SuppressLint({"RestrictedApi"})
public final class SavedStateRegistry {
    public boolean attached;
    // Holds one nested bundle per key; it shrinks as keys are consumed and becomes null once
    // empty.
    public Bundle restoredState;
    // Gate for consumeRestoredStateForKey, which throws while this is false.
    public boolean isRestored;
    // Providers in registration order, with no duplicate keys.
    public final LinkedEntryMap<String, SavedStateProvider> components = new LinkedEntryMap<>();

    public interface SavedStateProvider {
        Bundle saveState();
    }

    public interface AutoRecreated {
        void onRecreated(StateOwner owner);
    }

    // Returns the nested bundle stored under key and removes it, so a second call for the same key
    // returns null. Throws unless isRestored is set.
    public final Bundle consumeRestoredStateForKey(String key) {
        if (!this.isRestored) {
            throw new IllegalStateException("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        }
        Bundle restored = this.restoredState;
        Bundle result = null;
        if (restored != null) {
            // A missing key yields null from getBundle, and removing it changes nothing.
            result = restored.getBundle(key);
            Bundle current = this.restoredState;
            if (current != null) {
                current.remove(key);
            }
            // Example: with keys "a" and "b", consuming "a" leaves "b"; consuming "b" empties the
            // bundle, so it is set to null here.
            Bundle remaining = this.restoredState;
            // Once every key has been taken, restoredState is dropped, and later calls return null
            // without a lookup.
            if (remaining == null || remaining.isEmpty()) {
                this.restoredState = null;
            }
        }
        return result;
    }

    // Registers provider under key. Entries are appended at the tail, so registration order is
    // kept. A key already present throws and leaves the earlier provider in place.
    public final void registerSavedStateProvider(String key, SavedStateProvider provider) {
        NullCheck.parameterNotNull(provider, "provider");
        LinkedEntryMap<String, SavedStateProvider> map = this.components;
        // getEntry walks from head, so each registration costs time linear in the number of
        // providers.
        LinkedEntryMap.Entry<String, SavedStateProvider> entry = map.getEntry(key);
        Object existing;
        if (entry != null) {
            existing = entry.value;
        } else {
            // Append the provider as the new tail of the linked map
            LinkedEntryMap.Entry<String, SavedStateProvider> newEntry = new LinkedEntryMap.Entry<>(key, provider);
            map.size++;
            LinkedEntryMap.Entry<String, SavedStateProvider> tail = map.tail;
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
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
    }
}
