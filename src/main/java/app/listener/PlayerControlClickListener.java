/*
 * One click handler class serves every button on the player screen, and mode picks the action at
 * construction. Most actions go to the activity's PlaybackService, which is read fresh on each
 * click and skipped when it is null. Screen-only actions, such as the lyrics toggle, back and the
 * dialogs, work without it.
 */
package app.listener;

import android.view.View;

import com.welbero.PlayerActivity;
import com.welbero.R;
import com.welbero.play.PlaybackService;

import collection.LibraryStore;
import dialog.AlertDialogBuilder;
import model.Song;

import java.util.List;

/** 播放页按钮的点击分发.
 *  mode: 0/3 歌词与唱片切换, 1 播放模式, 2 收藏, 4 返回, 5 播放/暂停, 6 睡眠定时, 7 播放速度,
 *  8 播放队列, 9 更多, 10 上一首, 11 下一首. */
public final class PlayerControlClickListener implements View.OnClickListener {

    public final PlayerActivity activity;
    public final int mode;

    public PlayerControlClickListener(PlayerActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        PlayerActivity a = activity;
        final PlaybackService s = a.player;
        switch (mode) {

            case 0:
            case 3:
                // The lyrics and the disc share the cover area; exactly one of them is shown.
                boolean lyrics = a.lyricsView.getVisibility() != View.VISIBLE;
                a.lyricsView.setVisibility(lyrics ? View.VISIBLE : View.GONE);
                a.findViewById(R.id.discFrame).setVisibility(lyrics ? View.GONE : View.VISIBLE);
                break;

            case 1:
                if (s != null) s.cycleMode();
                // The icon is refreshed even when s is null.
                a.updateModeIcon();
                break;

            case 2:
                // An id of 0 or less means no song is loaded, so nothing is toggled, but the icon
                // is still redrawn.
                if (a.currentSongId > 0) LibraryStore.getInstance().toggleFavorite(a.currentSongId);
                a.updateFavoriteIcon();
                break;

            case 4:
                a.finish();
                break;

            case 5:
                // The service's state callback redraws the button and the disc.
                if (s != null) s.playOrPause();
                break;

            case 6:
                a.showSleepTimerDialog();
                break;

            case 7:
                // speeds and labels must keep the same length and order, because both are handed
                // to ChoiceDialogListener with mode 1.
                float[] speeds = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
                String[] labels = {"0.5×", "0.75×", "1.0×", "1.25×", "1.5×", "2.0×"};
                new AlertDialogBuilder(a).setTitle("播放速度")
                        .setItems(labels, new ChoiceDialogListener(a, speeds, labels, 1)).show();
                break;

            case 8:
                if (s == null) break;
                List<Song> queue = s.queue();
                // titles follows queue order, so the tapped row index, which, goes straight to
                // playAt.
                String[] titles = new String[queue.size()];
                for (int k = 0; k < titles.length; k++) titles[k] = queue.get(k).getTitle();
                new AlertDialogBuilder(a).setTitle("播放队列")
                        .setItems(titles, (dialog, which) -> s.playAt(which)).show();
                break;

            case 9:
                new AlertDialogBuilder(a)
                        .setItems(new String[]{"均衡器", "睡眠定时", "歌曲信息"}, new OptionsDialogListener(a, 1)).show();
                break;

            case 10:
                if (s != null) s.prev();
                break;

            // Mode 11 and any unlisted mode land here.
            default:
                if (s != null) s.next(true);
                break;
        }
    }
}
