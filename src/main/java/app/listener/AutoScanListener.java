/*
 * Saves the auto-scan switch as the "auto_scan" boolean preference on every toggle; LibraryStore
 * must already be initialized, or getInstance throws.
 */
package app.listener;

import android.widget.CompoundButton;

import collection.LibraryStore;

/**
 * 自动扫描开关的监听。
 */
public final class AutoScanListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LibraryStore store = LibraryStore.getInstance();
        store.prefs.edit().putBoolean("auto_scan", isChecked).apply();
    }
}
