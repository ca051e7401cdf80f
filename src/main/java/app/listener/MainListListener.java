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

    public MainListListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onItemClick(final int position) {
        MainActivity a = activity;
        TrackAdapter adp = a.songAdapter;
        // Playback gets a copy, so later changes to the adapter's items do not alter the list
        // handed over.
        ArrayList<Song> list = new ArrayList<>(adp.items);
        // Out-of-range positions do nothing.
        if (position >= 0 && position < list.size()) {
            PlaybackService.play(a, list, position);
            a.startActivity(new Intent(a, PlayerActivity.class));
        }
    }

    @Override
    public final void onItemLongClick(final int position) {
        if (position < 0) return;

        MainActivity a = activity;
        Song s = (Song) a.songAdapter.items.get(position);
        if (s == null) return;

        boolean fav = LibraryStore.getInstance().isFavorite(s.songId);
        // These labels must match the cases in SongMenuListener mode 0; the favorite label follows
        // the song's current state.
        ArrayList<String> it = new ArrayList<>();
        it.add("下一首播放");
        it.add("添加到歌单");
        it.add(fav ? "取消收藏" : "收藏");
        it.add("查看歌曲信息");
        new AlertDialogBuilder(a).setTitle(s.getTitle())
                .setItems(it.toArray(new String[0]),
                        new SongMenuListener(a, it, s)).show();
    }
}
