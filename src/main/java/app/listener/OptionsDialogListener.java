/*
 * Handles option-dialog clicks by the fixed mode, casting host to the activity that mode belongs
 * to. Mode 0 stores the chosen sort index and redraws the home list. Mode 1 branches again on the
 * tapped menu item: it builds an equalizer preset dialog handled by ChoiceDialogListener, opens
 * the sleep timer dialog, or shows song details. Every other mode empties the recent list and
 * saves it.
 */
package app.listener;

import android.content.DialogInterface;
import android.media.audiofx.Equalizer;
import android.widget.Toast;

import com.welbero.MainActivity;
import com.welbero.PlayerActivity;

import base.HostActivity;
import collection.LibraryStore;
import dialog.AlertDialogBuilder;
import model.Song;
import util.TimeFormat;

/** 选项对话框的点击分发. mode: 0 首页排序方式, 1 播放页更多菜单, 其他 清除记录(SettingsActivity). */
public final class OptionsDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final HostActivity host;

    public OptionsDialogListener(HostActivity hostActivity, int mode) {
        this.mode = mode;
        host = hostActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {

            case 0:
                MainActivity mainActivity = (MainActivity) host;
                // which is the single-choice index and must line up with the labels built in
                // MainClickListener mode 4.
                mainActivity.sortMode = which;
                // A single-choice dialog does not close by itself after a pick, so it is dismissed
                // before the list is redrawn in the new order.
                dialogInterface.dismiss();
                mainActivity.refreshContent();
                break;

            default:
                LibraryStore store = LibraryStore.getInstance();
                // The clear and the save run under the store's lock, so other code holding the
                // same lock never sees the list between the two steps.
                synchronized (store) {
                    store.recent.clear();
                    store.saveRecent();
                }
                Toast.makeText(host, "已清除", Toast.LENGTH_SHORT).show();
                break;

            case 1:
                PlayerActivity playerActivity = (PlayerActivity) host;
                Song song;
                // which is the index in the player's more menu: 0 equalizer, 1 sleep timer, anything
                // else song info.
                switch (which) {
                    case 0:
                        // Without a player this item does nothing and shows no toast.
                        if (playerActivity.player == null) break;
                        Equalizer equalizer = playerActivity.player.equalizer();
                        if (equalizer == null) {
                            Toast.makeText(playerActivity, "当前设备不支持均衡器", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        try {
                            // Preset names are read in index order, so a later tap on item k maps
                            // to preset k; e.g. five presets give indexes 0 to 4. Any exception
                            // while reading them shows the unavailable toast instead of the
                            // dialog.
                            short count = equalizer.getNumberOfPresets();
                            String[] names = new String[count];
                            for (short k = 0; k < count; k++) names[k] = equalizer.getPresetName(k);
                            new AlertDialogBuilder(playerActivity).setTitle("均衡器")
                                    .setItems(names, new ChoiceDialogListener(playerActivity, equalizer, names, 2))
                                    .setNegativeButton("关闭", null).show();
                        } catch (Exception e) {
                            Toast.makeText(playerActivity, "均衡器不可用", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        playerActivity.showSleepTimerDialog();
                        break;
                    default:
                        // Details need a current song; when the player or its song is missing,
                        // nothing is shown.
                        song = (playerActivity.player == null) ? null : playerActivity.player.currentSong();
                        if (song != null) {
                            String artist = song.getArtist();
                            String album = song.getAlbum();
                            String size = TimeFormat.formatSize(song.size);
                            String path = song.path;
                            String msg = "歌手：" + artist
                                    + "\n专辑：" + album
                                    + "\n时长：" + TimeFormat.formatDuration(song.duration)
                                    + "\n大小：" + size
                                    + "\n播放次数：" + LibraryStore.getInstance().getPlayCount(song.songId)
                                    + "\n路径：" + path;
                            new AlertDialogBuilder(playerActivity).setTitle("歌曲信息").setMessage(msg)
                                    .setPositiveButton("知道了", null).show();
                        }
                        break;
                }
                break;
        }
    }
}
