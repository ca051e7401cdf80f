/*
 * Load callback that reads only the size of the song list, to show a short toast on the settings
 * activity.
 */
package scan;

import android.widget.Toast;

import com.welbero.SettingsActivity;

import collection.MusicLibrary;
import model.Song;

import java.util.List;

/** 设置页"重新扫描"的结果：提示扫描到的歌曲数。 */
public final class ScanResultListener implements MusicLibrary.LoadCallback {

    public final SettingsActivity activity;

    public ScanResultListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(List<Song> songs) {
        Toast.makeText(activity, "扫描完成，共 " + songs.size() + " 首歌曲", Toast.LENGTH_SHORT).show();
    }
}
