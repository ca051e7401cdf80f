/*
 * Dispatches settings-screen clicks by the action code fixed at construction. Code 0 finishes the
 * activity, 1 starts a forced library rescan in the background, 2 reports or requests all-files
 * access, and 3 asks the user to confirm clearing recent plays. Every other value starts a manual
 * update check.
 */
package app.listener;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import dialog.AlertDialogBuilder;

import com.welbero.SettingsActivity;
import com.welbero.update.SanjinUpdateManager;

import collection.LibraryScanTask;
import collection.MusicLibrary;

import scan.ScanResultListener;

/**
 * 设置页点击的分发器。按 action 区分：返回、重新扫描、文件访问权限、清除播放记录、检查更新。
 */
public final class SettingsClickListener implements View.OnClickListener {

    public final int action;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SettingsActivity a = activity;
        switch (action) {
            case 0 /* 返回 */: {
                a.finish();
                break;
            }
            case 1 /* 重新扫描 */: {
                MusicLibrary lib = MusicLibrary.shared;
                ScanResultListener cb = new ScanResultListener(a);
                // The scan runs on a new thread, but LibraryScanTask posts its result through this
                // main-looper handler, so ScanResultListener is called on the UI thread.
                Handler mainH = new Handler(Looper.getMainLooper());
                new Thread(new LibraryScanTask(lib, true, a, mainH, cb), "black-music-scan").start();
                Toast.makeText(a, "正在重新扫描…", Toast.LENGTH_SHORT).show();
                break;
            }
            case 2 /* 检查权限 */: {
                String msg;
                // Below Android 11 (API 30) the all-files access permission does not exist, so
                // only a message is shown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    msg = "当前系统无需额外授权";
                } else if (Environment.isExternalStorageManager()) {
                    msg = "已获得文件访问权限";
                } else {
                    msg = "请在系统设置中手动授权";
                    try {
                        // If the system screen opens, the method returns without a toast. If it
                        // cannot be started, the exception is swallowed and the manual-grant
                        // message is shown instead.
                        a.startActivity(new Intent(
                                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + a.getPackageName())));
                        // 不 toast 了，直接跳转至系统授权界面
                        return;
                    } catch (Exception e) { }
                }
                Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
                break;
            }
            case 3 /* 清除播放记录 */: {
                AlertDialogBuilder dlg = new AlertDialogBuilder(a);
                AlertDialogBuilder.Params p = dlg.params;
                p.title = "清除播放记录";
                p.message = "将清空「最近播放」列表，收藏与歌单不受影响。";
                // Confirming goes to OptionsDialogListener with code 2. No listener is attached to
                // the cancel button.
                OptionsDialogListener pos = new OptionsDialogListener(a, 2);
                p.positiveText = "清除";
                p.positiveListener = pos;
                p.negativeText = "取消";
                p.negativeListener = null;
                dlg.show();
                break;
            }
            default /* 检查更新 */: {
                // The device's Settings.Secure ANDROID_ID is passed to the update check, together
                // with a package string and the constant 2.
                String deviceId = Settings.Secure.getString(
                        a.getContentResolver(), Settings.Secure.ANDROID_ID);
                SanjinUpdateManager.checkManual(a, deviceId, "com.welbero", 2);
                break;
            }
        }
    }
}
