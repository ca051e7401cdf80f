package com.google.android.material.slider;

import android.content.Context;
import android.util.AttributeSet;

import widgets.SliderBase;

// Stand-in for Material's Slider (served only as an AAR): a SeekBar-based slider whose float value
// and valueTo are the progress and max, rounded to whole units.
public class Slider extends SliderBase {

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getValue() {
        return getProgress();
    }

    public void setValue(float value) {
        setProgress(Math.round(value));
    }

    public void setValueTo(float valueTo) {
        setMax(Math.round(valueTo));
    }
}
