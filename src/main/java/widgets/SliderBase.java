/*
 * SeekBar that registers itself as its own change listener and fans each event out to any number
 * of listeners held in two lists. Progress arrives as an int and is passed on as a float, with the
 * fromUser flag unchanged.
 */
package widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * 滑块的基类：在 SeekBar 上把进度变化和拖动开始/结束分发给 changeListeners 与 touchListeners。
 * The value is the progress itself (one step per unit), so listeners get it as a float.
 */
public class SliderBase extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnChangeListener {
        void onValueChange(SliderBase slider, float value, boolean fromUser);
    }

    public interface OnSliderTouchListener {
        void onStartTrackingTouch(SliderBase slider);

        void onStopTrackingTouch(SliderBase slider);
    }

    public final ArrayList<OnChangeListener> changeListeners = new ArrayList<OnChangeListener>();
    public final ArrayList<OnSliderTouchListener> touchListeners = new ArrayList<OnSliderTouchListener>();

    public SliderBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setting another OnSeekBarChangeListener on this view would replace this one and stop all
        // fan-out.
        setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Listeners run in the order they were added, on every progress change, whether it comes
        // from a drag or from code.
        for (OnChangeListener listener : changeListeners) listener.onValueChange(this, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        for (OnSliderTouchListener listener : touchListeners) listener.onStartTrackingTouch(this);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        for (OnSliderTouchListener listener : touchListeners) listener.onStopTrackingTouch(this);
    }
}
