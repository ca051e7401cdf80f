/*
 * Turns a tap in a list dialog into an action chosen by the mode fixed at construction. payload
 * and extra are cast to the types that mode expects, so whoever builds the dialog must pass
 * matching objects with items in the same order as the labels. Each path ends with a short toast
 * that names the chosen item.
 */
package app.listener;

import android.content.DialogInterface;
import android.media.audiofx.Equalizer;
import android.widget.Toast;

import com.welbero.PlayerActivity;

import base.HostActivity;
import collection.LibraryStore;
import model.Song;

import java.io.Serializable;
import java.util.List;

/** 列表对话框的点击分发. mode: 0 添加到歌单, 1 播放速度, 其他 均衡器预设. */
public final class ChoiceDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final HostActivity host;
    public final Object payload;
    public final Serializable extra;

    public ChoiceDialogListener(HostActivity hostActivity, Object payload, Serializable extra, int mode) {
        this.mode = mode;
        this.host = hostActivity;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {

            case 0:
                List<LibraryStore.Playlist> pls = (List<LibraryStore.Playlist>) payload;
                // which indexes pls, so it must match the order of the names shown in the dialog.
                LibraryStore.getInstance().addToPlaylist(pls.get(which).name, ((Song) extra).songId);
                Toast.makeText(host, "已添加到「" + pls.get(which).name + "」", Toast.LENGTH_SHORT).show();
                break;

            case 1:
                PlayerActivity playerActivity = (PlayerActivity) host;
                // payload and extra are parallel arrays, so the speed and its label share an
                // index; e.g. which 2 reads the third speed and the third label. The toast still
                // shows when the player is null.
                if (playerActivity.player != null) playerActivity.player.setSpeed(((float[]) payload)[which]);
                Toast.makeText(playerActivity, "已切换 " + ((String[]) extra)[which], Toast.LENGTH_SHORT).show();
                break;

            default:
                Equalizer eq = (Equalizer) payload;
                String[] names = (String[]) extra;
                try {
                    // The dialog labels are built from getPresetName in preset order, so which
                    // doubles as the preset number. Any exception from usePreset also skips the
                    // toast.
                    eq.usePreset((short) which);
                    Toast.makeText(host, "已切换音效：" + names[which], Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) { }
                break;
        }
    }
}
