/*
 * Builds the settings screen from its layout and wires the back button and four entry rows to
 * SettingsClickListener instances that differ only by an integer index: 0 for back, 1 to 4 for the
 * rows. Two switches take their starting state from the shared preferences held by LibraryStore
 * before their change listeners are attached.
 */
package com.welbero;

import app.listener.AutoScanListener;
import app.listener.DurationCheckListener;
import app.listener.SettingsClickListener;
import collection.LibraryStore;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * 设置页入口。
 *
 * 这里负责列出可用入口 + 全局开关。
 */
public class SettingsActivity extends base.HostActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.back).setOnClickListener(new SettingsClickListener(this, INITIAL_INDEX));

        SwitchMaterial autoScan = findViewById(R.id.sw_auto_scan);
        // A missing key reads as true, so auto scan shows as on for a fresh install; setChecked
        // runs before the listener is attached, so restoring the state does not fire
        // AutoScanListener.
        autoScan.setChecked(LibraryStore.getInstance().prefs.getBoolean("auto_scan", true));
        autoScan.setOnCheckedChangeListener(new AutoScanListener());

        SwitchMaterial skipShort = findViewById(R.id.sw_skip_short);
        int minDur = LibraryStore.getInstance().prefs.getInt("min_duration", 10_000);
        // The switch state is derived, not stored: it is on when min_duration is at least 10,000,
        // which is also the default, so an absent key shows it checked, while a stored 5,000 would
        // show it off.
        skipShort.setChecked(minDur >= 10_000);
        skipShort.setOnCheckedChangeListener(new DurationCheckListener(this, INITIAL_INDEX));

        findViewById(R.id.row_equalizer).setOnClickListener(
                new SettingsClickListener(this, 1));
        findViewById(R.id.row_dsp).setOnClickListener(
                new SettingsClickListener(this, 2));
        findViewById(R.id.row_lib).setOnClickListener(
                new SettingsClickListener(this, 3));
        findViewById(R.id.row_about).setOnClickListener(
                new SettingsClickListener(this, 4));

        TextView version = findViewById(R.id.version);
        version.setText("版本 1.0.1 · build 2");
    }

    public static final int INITIAL_INDEX = 0;
}
