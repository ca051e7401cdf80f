/*
 * Forwards the home playback buttons to the PlaybackService instance returned by peek. When none
 * exists the click does nothing. Every mode other than 0 skips to the next track, passing false to
 * next.
 */
package app.listener;

import android.view.View;

import com.welbero.play.PlaybackService;

/** 首页按钮 播放/暂停, 下一首.
 *  mode: 0切换播放/暂停 其他 下一首. */
public final class PlaybackControlListener implements View.OnClickListener {

    public final int mode;

    public PlaybackControlListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        PlaybackService s;
        switch (mode) {

            case 0:
                s = PlaybackService.peek();
                if (s != null) s.playOrPause();
                break;

            default:
                s = PlaybackService.peek();
                if (s != null) s.next(false);
                break;

        }
    }
}
