/*
 * Handles home-screen button clicks, where the mode fixed when each listener is built picks the
 * action. The actions open another screen, the favorites collection, the sort dialog or the system
 * app-details page, or start a library scan. The sort choice goes on to OptionsDialogListener mode
 * 0, which writes the picked index back into MainActivity.sortMode.
 */
package app.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welbero.CollectionActivity;
import com.welbero.MainActivity;
import com.welbero.PlayerActivity;
import com.welbero.SearchActivity;
import com.welbero.SettingsActivity;

import collection.LibraryStore;
import dialog.AlertDialogBuilder;
import model.Song;

import java.util.ArrayList;

/** 首页各按钮的点击分发, mode 决定动作. */
public final class MainClickListener implements View.OnClickListener {

    public final int mode;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {

            case 0:
                activity.startActivity(new Intent(activity, PlayerActivity.class));
                break;

            case 1:
                activity.startActivity(new Intent(activity, SearchActivity.class));
                break;

            case 2:
                ArrayList<Long> fav = LibraryStore.getInstance().getFavorites();
                if (fav.isEmpty()) activity.showToast("还没有收藏的歌曲");
                else CollectionActivity.start(activity, "我的收藏", "共 " + fav.size() + " 首", fav);
                break;

            case 3:
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;

            case 4:
                String[] modes = {"按歌曲名", "按歌手", "按时长（长→短）", "按添加时间（新→旧）"};
                new AlertDialogBuilder(activity).setTitle("排序方式")
                        .setSingleChoiceItems(modes, activity.sortMode, new OptionsDialogListener(activity, 0)).show();
                break;

            case 5:
                // Points the system settings page at this app's own package through a package:
                // URI.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
                break;

            case 6:
            // Mode 6 and any unlisted mode start a scan.
            default:
                activity.startScan(true);
                break;
        }
    }
}
