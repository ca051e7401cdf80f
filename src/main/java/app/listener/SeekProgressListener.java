/*
 * Live-updates the player's position label while the seek slider moves, reading the slider value
 * as milliseconds, so 65000 shows "1:05".
 */
package app.listener;

import com.welbero.PlayerActivity;

import util.TimeFormat;
import widgets.SliderBase;

/** 播放页进度条拖动中: 位置文字跟随拖到的时间. */
public final class SeekProgressListener implements SliderBase.OnChangeListener {

    public final PlayerActivity activity;

    public SeekProgressListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onValueChange(SliderBase slider, float value, boolean fromUser) {
        // Changes made by the ticker (fromUser false) leave the label to the ticker.
        if (fromUser) activity.positionText.setText(TimeFormat.formatDuration((long) value));
    }
}
