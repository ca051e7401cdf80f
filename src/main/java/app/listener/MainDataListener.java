/*
 * Takes the loaded song list and pushes it into MainActivity. It replaces allSongs, then rebuilds
 * the groups, refreshes the content and updates the now-playing area, in that order.
 */
package app.listener;

import com.welbero.MainActivity;

import adapter.CollectionAdapter;
import collection.MusicLibrary;
import model.Song;

import java.util.List;

/** 接收加载好的歌曲列表并刷新首页. */
public final class MainDataListener implements CollectionAdapter.Listener, MusicLibrary.LoadCallback {

    public final MainActivity activity;

    public MainDataListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onLoaded(List<Song> songs) {
        MainActivity a = activity;
        a.allSongs = songs;
        a.rebuildGroups();
        a.refreshContent();
        a.updateNowPlaying();
    }
}
