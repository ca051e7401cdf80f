/*
 * Asks a remote endpoint whether this install should update, show a notice or be blocked, and
 * builds the matching dialog in code. Both check and checkManual post a JSON body with device id,
 * package name and version code through one shared OkHttpClient. UpdateCheckCallback gets the
 * reply on a background thread, moves to the UI thread and calls back into the display methods
 * here. The manual path shows a progress toast first and passes interactive=true, which makes the
 * callback report failures and the up-to-date case.
 */
package com.welbero.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * 自动更新检查
 * <p>
 * 使用方法：
 * 1. SanjinUpdateManager.check(activity, deviceId, packageName, versionCode);
 * 2. SanjinUpdateManager.checkManual(activity, deviceId, packageName, versionCode); // 手动检查
 */
public class SanjinUpdateManager {

    private static final String API_URL = "https://backend.miaoda.online/projects/YOUR_PROJECT_ID/functions/v1/app_update";
    /**
     * Appended to the update dialog's title.
     */
    private static final String TPL_VERSION = "V7";

    /**
     * One client serves every check and is built once in the static block, so its connection pool
     * and threads are shared.
     */
    private static final OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // 超时设置
        builder.connectTimeout(10, unit);
        builder.readTimeout(10, unit);
        // A check that takes over 10 seconds to connect or to read ends in the callback's
        // onFailure.
        client = builder.build();
    }

    /**
     * 静默检查
     */
    public static void check(Activity activity, String deviceId, String pkg, int vc) {
        check(activity, deviceId, pkg, vc, false);
    }

    /**
     * 手动检查
     */
    public static void checkManual(Activity activity, String deviceId, String pkg, int vc) {
        Toast.makeText(activity, "正在检查更新…", Toast.LENGTH_SHORT).show();
        check(activity, deviceId, pkg, vc, true);
    }

    private static void check(Activity activity, String deviceId, String pkg, int vc, boolean interactive) {
        // A null or finishing activity skips the request, so no callback later tries to show UI on
        // it.
        if (activity == null || activity.isFinishing()) return;

        JSONObject body = new JSONObject();
        // Any exception while filling the body is ignored, and the request still goes out with
        // whatever keys were added.
        try {
            body.put("device_id", deviceId);
            body.put("package_name", pkg);
            body.put("version_code", vc);
        } catch (Exception ignored) {
        }

        // 构造 JSON 请求体，媒体类型缺少 charset 时补上 utf-8
        String json = body.toString();
        MediaType mediaType = null;
        try {
            mediaType = MediaType.get("application/json; charset=utf-8");
        } catch (IllegalArgumentException ignored) {
        }
        Charset charset = StandardCharsets.UTF_8;
        // The media type's charset decides the encoding: a declared one is used as is; otherwise
        // utf-8 is appended and the bytes stay UTF-8, and if that rebuild fails the body is sent
        // with a null media type.
        if (mediaType != null) {
            Charset declared = mediaType.charset(null);
            if (declared == null) {
                String withCharset = mediaType + "; charset=utf-8";
                mediaType = null;
                try {
                    mediaType = MediaType.get(withCharset);
                } catch (IllegalArgumentException ignored) {
                }
            } else {
                charset = declared;
            }
        }
        byte[] bytes = json.getBytes(charset);
        int length = bytes.length;
        // Offset 0 and the full length make the whole encoded JSON the request body.
        RequestBody rb = RequestBody.create(bytes, mediaType, 0, length);

        Request.Builder requestBuilder = new Request.Builder();
        // A JVM system property can override the endpoint; without it API_URL is used.
        String base = System.getProperty("welbero.update.url", API_URL);
        String url = base;
        // Request.Builder.url turns ws:/wss: into http:/https:.
        requestBuilder.url(url);
        requestBuilder.method("POST", rb);
        Request req = requestBuilder.build();

        UpdateCheckCallback callback = new UpdateCheckCallback(interactive, activity);
        // enqueue returns at once, and the result arrives on an OkHttp worker thread, so the
        // callback has to post any UI work back to the activity.
        client.newCall(req).enqueue(callback);
    }

    // ── UI ────────────────────────────────────────────────────────────────────

    public static void displayBlackout(Activity activity) {
        // These public wrappers are the entry points UpdateCheckCallback uses for the private
        // dialog builders.
        showBlackout(activity);
    }

    public static void displayNotice(Activity activity, String title, String content) {
        showNoticeDialog(activity, title, content);
    }

    public static void displayUpdate(Activity activity, boolean force, String url, String log) {
        showUpdateDialog(activity, force, url, log);
    }

    private static void showBlackout(Activity activity) {
        // Builds a black dialog that neither the back key nor an outside touch can dismiss,
        // covering the activity with no control to close it.
        if (activity.isFinishing()) return;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        int p = dp(activity, 32);
        root.setPadding(p, p, p, p);

        TextView tv = new TextView(activity);
        tv.setText("本应用已停止使用");
        tv.setTextColor(Color.parseColor("#555555"));
        tv.setTextSize(15);
        tv.setGravity(Gravity.CENTER);
        root.addView(tv);

        Dialog d = new AlertDialog.Builder(activity)
                .setView(root)
                .create();
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        d.show();
        if (d.getWindow() != null) {
            // The size is set after show() so the window exists; -1 is MATCH_PARENT on both axes,
            // so the dialog fills the screen.
            d.getWindow().setLayout(-1, -1);
            d.getWindow().setBackgroundDrawableResource(android.R.color.black);
        }
    }

    private static void showNoticeDialog(Activity activity, String title, String content) {
        // An empty title falls back to the default notice heading, and the button only dismisses.
        new AlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(title) ? "公告" : title)
                .setMessage(content)
                .setPositiveButton("知道了", null)
                .show();
    }

    private static void showUpdateDialog(Activity activity, boolean force, String url, String log) {
        // Force mode prefixes the title, drops the negative button and makes the dialog
        // non-cancellable; its positive button opens the link and then finishes the activity.
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle((force ? "【强制更新】请立即升级 " : "发现新版本 ") + TPL_VERSION)
                .setMessage(TextUtils.isEmpty(log) ? "建议更新到最新版本，体验更稳定。" : log)
                .setPositiveButton("立即更新", (d, w) -> {
                    openUrl(activity, url);
                    if (force) activity.finish();
                });
        if (!force) b.setNegativeButton("暂不更新", null);
        Dialog d = b.create();
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(!force);
        d.show();
    }

    private static void openUrl(Activity activity, String url) {
        // An empty download URL gets a toast instead of an intent.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity, "下载地址为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // startActivity throws when no app can handle the URI, and that case becomes a toast.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        } catch (Exception ignored) {
            Toast.makeText(activity, "无法打开下载链接", Toast.LENGTH_SHORT).show();
        }
    }

    public static int dp(Context c, int v) {
        // Rounds dp times density to whole pixels, e.g. 32 at density 2.75 gives 88.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The private constructor leaves only the static members in use.
     */
    private SanjinUpdateManager() {
    }
}
