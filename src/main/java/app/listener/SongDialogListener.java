/*
 * Dispatches clicks from several dialogs by the fixed mode, casting host and payload to what each
 * mode expects. Mode 0 acts on one song from a collection page and can chain into a playlist
 * picker handled by ChoiceDialogListener. Mode 1 reads a playlist name from an EditText and
 * creates it through LibraryStore. Other modes set or clear the player's sleep timer from an array
 * of minutes.
 */
package app.listener;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.welbero.CollectionActivity;
import com.welbero.MainActivity;
import com.welbero.PlayerActivity;
import com.welbero.play.PlaybackService;

import base.HostActivity;
import collection.LibraryStore;
import dialog.AlertDialogBuilder;
import model.Song;
import util.TimeFormat;

import java.util.ArrayList;

/** 对话框点击分发. mode: 0 歌单页歌曲菜单, 1 新建歌单, 其他 睡眠定时. */
public final class SongDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final HostActivity host;
    public final Object payload;

    public SongDialogListener(HostActivity hostActivity, Object payload, int mode) {
        this.mode = mode;
        this.host = hostActivity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {

            case 0:
                CollectionActivity collectionActivity = (CollectionActivity) host;
                // obtain can give null; only item 0 depends on the service.
                PlaybackService s = PlaybackService.obtain(collectionActivity);
                Song song = (Song) payload;
                String msg;
                // which is the index in the song menu: 0 play next, 1 toggle favorite, 2 add to
                // playlist, anything else song info.
                switch (which) {
                    case 0:
                        // Without a service instance nothing is queued, so no toast shows.
                        if (s == null) return;
                        s.addNext(song);
                        msg = "已加入下一首";
                        break;
                    case 1:
                        // toggleFavorite returns the new state, true when the song is now a
                        // favorite, which picks the toast text.
                        boolean nowFav = LibraryStore.getInstance().toggleFavorite(song.songId);
                        msg = nowFav ? "已收藏" : "已取消收藏";
                        break;
                    case 2:
                        ArrayList<LibraryStore.Playlist> pls = LibraryStore.getInstance().getPlaylists();
                        // With no playlists there is nothing to pick, so a hint toast replaces the
                        // picker.
                        if (pls.isEmpty()) {
                            Toast.makeText(collectionActivity, "还没有自建歌单，先去首页创建一个", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String[] names = new String[pls.size()];
                        for (int k = 0; k < pls.size(); k++) names[k] = pls.get(k).name;
                        // ChoiceDialogListener mode 0 maps index which back through pls.get(which), so
                        // names must keep the order of pls.
                        new AlertDialogBuilder(collectionActivity).setTitle("添加到歌单")
                                .setItems(names, new ChoiceDialogListener(collectionActivity, pls, song, 0))
                                .show();
                        return;

                    default:
                        // This details view has no play-count line, unlike the home and player
                        // menus.
                        new AlertDialogBuilder(collectionActivity)
                                .setTitle("歌曲信息")
                                .setMessage("歌手：" + song.getArtist()
                                        + "\n专辑：" + song.getAlbum()
                                        + "\n时长：" + TimeFormat.formatDuration(song.duration)
                                        + "\n大小：" + TimeFormat.formatSize(song.size)
                                        + "\n路径：" + song.path)
                                .setPositiveButton("知道了", null).show();
                        return;
                }
                // Reached only from items 0, when a service was available, and 1.
                Toast.makeText(collectionActivity, msg, Toast.LENGTH_SHORT).show();
                break;

            case 1:
                MainActivity mainActivity = (MainActivity) host;
                // Surrounding whitespace is trimmed, and a blank name does nothing and shows no
                // toast.
                String name = ((EditText) payload).getText().toString().trim();
                if (!name.isEmpty()) {
                    // A false result is reported as a name that already exists.
                    boolean ok = LibraryStore.getInstance().createPlaylist(name);
                    if (ok) {
                        mainActivity.showToast("歌单已创建");
                        mainActivity.refreshContent();
                    } else mainActivity.showToast("歌单已存在");
                }
                break;

            default:
                PlayerActivity playerActivity = (PlayerActivity) host;
                // Without a player no timer changes and no toast shows.
                if (playerActivity.player == null) break;
                int[] timers = (int[]) payload;
                String hint;
                // An index one past the end of the array turns the timer off; e.g. with timers
                // {15, 30, 60}, which 3 sets 0.
                if (which == timers.length) {
                    playerActivity.player.setSleepTimer(0);
                    hint = "已关闭睡眠定时";
                } else {
                    // Minutes become milliseconds, e.g. 30 gives 1,800,000; the long literal makes
                    // the multiplication run in long.
                    playerActivity.player.setSleepTimer(timers[which] * 60_000L);
                    hint = timers[which] + " 分钟后自动停止";
                }
                Toast.makeText(playerActivity, hint, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
