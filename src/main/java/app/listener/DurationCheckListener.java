/*
 * Handles a check change according to mode. Mode 0 saves a minimum-duration preference that the
 * library scan reads, then tells the user it applies from the next scan. Any other mode passes the
 * event on to the wrapped Chip's own listener.
 */
package app.listener;

import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.material.chip.Chip;
import com.welbero.SettingsActivity;

import collection.LibraryStore;

/**
 * wrapped 为 SettingsActivity (mode 0：切换时长过滤并提示下次扫描生效) 或 Chip
 * (其他 mode：转发给 Chip 自身的选中监听)。
 */
public final class DurationCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final int mode;
    public final KeyEvent.Callback wrapped;

    public DurationCheckListener(KeyEvent.Callback wrapped, int mode) {
        this.mode = mode;
        this.wrapped = wrapped;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (mode) {
            case 0: {
                SettingsActivity activity = (SettingsActivity) wrapped;
                LibraryStore store = LibraryStore.getInstance();
                // Checked stores 10,000 and unchecked stores 0. The scan compares MediaStore
                // DURATION in milliseconds against this value, so 0 lets every track through; when
                // the key is unset, the scan also defaults to 10,000.
                store.prefs.edit().putInt("min_duration", isChecked ? 10_000 : 0).apply();
                Toast.makeText(activity, "下次扫描生效", Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                Chip chip = (Chip) wrapped;
                CompoundButton.OnCheckedChangeListener handler = chip.onCheckedChangeListener;
                // If the chip has no listener, the event is dropped.
                if (handler != null) {
                    handler.onCheckedChanged(buttonView, isChecked);
                }
                break;
            }
        }
    }
}
