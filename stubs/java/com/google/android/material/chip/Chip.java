package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.listener.DurationCheckListener;

// Stand-in for Material's Chip (served only as an AAR): a framework CheckBox that keeps the user's
// checked listener in onCheckedChangeListener and routes the button's own changes to it through
// DurationCheckListener.
public class Chip extends CheckBox {

    // The listener set through setOnCheckedChangeListener.
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnCheckedChangeListener(new DurationCheckListener(this, 1));
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }
}
