/*
 * Turns taps on the home song list into playback and long presses into a menu for that song,
 * reading rows from MainActivity.songAdapter. The menu labels go to SongMenuListener, which
 * dispatches on the label text rather than on the index.
 */
package app.listener;

import android.content.Intent;

import com.welbero.MainActivity;
import com.welbero.PlayerActivity;
import com.welbero.play.PlaybackService;

import adapter.TrackAdapter;
import collection.LibraryStore;
import dialog.AlertDialogBuilder;
import model.Song;

import java.util.ArrayList;

/** 首页歌曲列表行的点击/长按回调: 点击播放, 长按弹出歌曲菜单. */
public final class MainListListener implements TrackAdapter.Listener {

    public final MainActivity activity;

    public MainListListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onItemClick(final int position) {
        MainActivity a = activity;
        TrackAdapter adapter = a.songAdapter;
        // The adapter rows are copied, so the queue handed to PlaybackService is a new list. A
        // position out of range starts nothing and opens no player.
        ArrayList<Song> list = new ArrayList<>(adapter.items);
        if (position >= 0 && position < list.size()) {
            PlaybackService.play(a, list, position);
            a.startActivity(new Intent(a, PlayerActivity.class));
        }
    }

    @Override
    public final void onItemLongClick(final int position) {
        if (position < 0) return;

        MainActivity a = activity;
        Song song = a.songAdapter.items.get(position);
        if (song == null) return;

        // The third label depends on the current favorite state, and SongMenuListener treats both
        // of its labels as the same toggle.
        boolean fav = LibraryStore.getInstance().isFavorite(song.songId);
        ArrayList<String> items = new ArrayList<>();
        items.add("下一首播放");
        items.add("添加到歌单");
        items.add(fav ? "取消收藏" : "收藏");
        items.add("查看歌曲信息");
        new AlertDialogBuilder(a).setTitle(song.getTitle())
                .setItems(items.toArray(new String[0]),
                        new SongMenuListener(a, items, song)).show();
    }
}
