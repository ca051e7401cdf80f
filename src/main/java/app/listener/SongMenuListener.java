/*
 * Handles the home song menu and the playlist picker it opens; the constructor used sets the mode.
 * In mode 0 the tapped label text, not its index, picks the action, so labels must match the case
 * strings exactly. In mode 1 the index picks a playlist from payload, and the extra last entry
 * opens the create-playlist dialog.
 */
package app.listener;

import android.content.DialogInterface;

import com.welbero.MainActivity;
import com.welbero.play.PlaybackService;

import collection.LibraryStore;
import dialog.AlertDialogBuilder;
import model.Song;
import util.TimeFormat;

import java.util.ArrayList;
import java.util.List;

/** 首页歌曲菜单(mode 0)与"添加到歌单"列表(mode 1)的点击分发. */
public final class SongMenuListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final Song song;
    /**
     * Holds the dialog labels in display order. Mode 0 maps which to a label through it, and mode
     * 1 uses its size to find the trailing create entry.
     */
    public final List items;
    /**
     * Null after the mode 0 constructor. In mode 1 it holds the playlists, in the same order as
     * items.
     */
    public final Object payload;

    public SongMenuListener(MainActivity mainActivity, ArrayList items, Song song) {
        mode = 0;
        activity = mainActivity;
        this.items = items;
        this.song = song;
        payload = null;
    }

    public SongMenuListener(MainActivity mainActivity, ArrayList items, ArrayList playlists, Song song) {
        mode = 1;
        activity = mainActivity;
        this.items = items;
        payload = playlists;
        this.song = song;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        LibraryStore store;
        String msg;
        switch (mode) {

            case 0:
                // obtain can give null, in which case play-next does nothing and shows no toast.
                PlaybackService s = PlaybackService.obtain(activity);
                switch ((String) items.get(which)) {
                    case "下一首播放":
                        if (s != null) {
                            s.addNext(song);
                            activity.showToast("已加入下一首");
                        }
                        break;
                    case "收藏":
                    case "取消收藏":
                        msg = (LibraryStore.getInstance().toggleFavorite(song.songId)) ? "已收藏" : "已取消收藏";
                        activity.showToast(msg);
                        // The content is redrawn after the toggle only while tabIndex is 3.
                        if (activity.tabIndex != 3) break;
                        activity.refreshContent();
                        break;
                    case "添加到歌单":
                        store = LibraryStore.getInstance();
                        ArrayList<LibraryStore.Playlist> plist = store.getPlaylists();
                        ArrayList<String> names = new ArrayList<>();
                        for (LibraryStore.Playlist playlist : plist) {
                            String playlistName = playlist.name;
                            // Each label shows the track count; e.g. a playlist of 12 tracks gives
                            // "name（12 首）".
                            String countText = playlist.trackIds.size() + " 首";
                            names.add(playlistName + "（" + countText + "）");
                        }
                        names.add("＋ 新建歌单…");
                        // The picker reuses this class in mode 1 with names and plist in the same
                        // order, so picker index k is plist.get(k).
                        new AlertDialogBuilder(activity).setTitle("添加到歌单").setItems(names.toArray(new String[0]), new SongMenuListener(activity, names, plist, song)).show();
                        break;
                    case "从歌单移除":
                        String plName = (String) payload;
                        store = LibraryStore.getInstance();
                        long songId = song.songId;
                        // Lookup, removal and save run under the store lock, so other code holding
                        // that lock cannot change the playlist between the find and the save.
                        synchronized (store) {
                            LibraryStore.Playlist playlist = store.findPlaylist(plName);
                            if (playlist != null) {
                                // songId is a long, which cannot narrow to int, so it is boxed and
                                // removed by value rather than by position.
                                playlist.trackIds.remove(songId);
                                store.savePlaylists();
                                activity.showToast("已从歌单移除");
                                activity.refreshContent();
                            }
                        }
                        break;
                    case "查看歌曲信息":
                        String artist = song.getArtist();
                        String album = song.getAlbum();
                        String duration = TimeFormat.formatDuration(song.duration);
                        String size = TimeFormat.formatSize(song.size);
                        String times = String.valueOf(LibraryStore.getInstance().getPlayCount(song.songId));
                        String path = song.path;
                        msg = "歌手：" + artist
                                + "\n专辑：" + album
                                + "\n时长：" + duration
                                + "\n大小：" + size
                                + "\n播放次数：" + times + "\n路径：" + path;
                        new AlertDialogBuilder(activity).setTitle("歌曲信息").setMessage(msg).setPositiveButton("知道了", null).show();
                        break;
                }
                break;

            default:
                // 最后一项为"新建歌单"
                if (which == items.size() - 1)
                    activity.showCreatePlaylistDialog();
                else {
                    ArrayList<LibraryStore.Playlist> list = (ArrayList<LibraryStore.Playlist>) payload;
                    String name = list.get(which).name;
                    LibraryStore.getInstance().addToPlaylist(name, song.songId);
                    activity.showToast("已添加到「" + name + "」");
                }
                break;
        }
    }
}
