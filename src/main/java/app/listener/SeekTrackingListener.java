/*
 * Brackets a drag of the seek slider with the activity's seeking flag and commits the position
 * only on release, so playback jumps once rather than on every move.
 */
package app.listener;

import com.welbero.PlayerActivity;

import widgets.SliderBase;

/** 播放页进度条按下/松开: 按下时停止 ticker 改动滑块, 松开时跳到滑块位置. */
public final class SeekTrackingListener implements SliderBase.OnSliderTouchListener {

    public final PlayerActivity activity;

    public SeekTrackingListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStartTrackingTouch(SliderBase slider) {
        activity.seeking = true;
    }

    @Override
    public final void onStopTrackingTouch(SliderBase slider) {
        PlayerActivity a = activity;
        if (a.player != null) a.player.seekTo((int) a.seekBar.getValue());
        // The flag is cleared only after seekTo has been called.
        a.seeking = false;
    }
}
