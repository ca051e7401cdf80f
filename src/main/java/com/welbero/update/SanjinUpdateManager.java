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
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import l1.f_2;

import org.json.JSONObject;

import r1.a_2;
import r1.j_2;

import t1.n_2;
import t1.p_2;
import t1.q_2;
import t1.s_2;
import t1.t_2;

import x1.e_2;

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
     * Shown in the update dialog title; the up-to-date toast in UpdateCheckCallback spells the
     * same text separately, so keep the two in step.
     */
    private static final String TPL_VERSION = "V7";

    private static final q_2 client;

    static {
        q_2.a_2 builder = new q_2.a_2();
        TimeUnit unit = TimeUnit.SECONDS;
        // 超时设置
        builder.r = u1.b_2.b(unit);
        builder.s = u1.b_2.b(unit);
        client = new q_2(builder);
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
        // Returns before any request is built, so a manual check on a finishing activity ends
        // after its first toast.
        if (activity == null || activity.isFinishing()) return;

        JSONObject body = new JSONObject();
        // A failed put leaves that key out of the body; the request is still sent.
        try {
            body.put("device_id", deviceId);
            body.put("package_name", pkg);
            body.put("version_code", vc);
        } catch (Exception ignored) {
        }

        // 构造 JSON 请求体，媒体类型缺少 charset 时补上 utf-8
        String json = body.toString();
        // If parsing fails, mediaType stays null and the body goes out without a media type,
        // encoded with the preset charset.
        p_2 mediaType = null;
        try {
            mediaType = p_2.a_2.a("application/json; charset=utf-8");
        } catch (IllegalArgumentException ignored) {
        }
        Charset charset = a_2.b;
        if (mediaType != null) {
            Charset declared = mediaType.a(null);
            if (declared == null) {
                String withCharset = mediaType + "; charset=utf-8";
                mediaType = null;
                try {
                    mediaType = p_2.a_2.a(withCharset);
                } catch (IllegalArgumentException ignored) {
                }
            } else {
                // A declared charset replaces the preset, and the bytes below are encoded with it.
                charset = declared;
            }
        }
        byte[] bytes = json.getBytes(charset);
        int length = bytes.length;
        u1.b_2.c(bytes.length, 0, length);
        t_2 rb = new t_2(mediaType, length, bytes, 0);

        s_2.a_2 requestBuilder = new s_2.a_2();
        String base = API_URL;
        String url = base;
        if (j_2.d0(base, "ws:", true)) {
            url = "http:".concat(base.substring(3));
        } else if (j_2.d0(base, "wss:", true)) {
            url = "https:".concat(base.substring(4));
        }
        n_2.a_2 urlBuilder = new n_2.a_2();
        urlBuilder.c(null, url);
        requestBuilder.a = urlBuilder.a();
        requestBuilder.c("POST", rb);
        s_2 req = requestBuilder.a();

        e_2 call = new e_2(client, req, false);
        UpdateCheckCallback callback = new UpdateCheckCallback(interactive, activity);
        // The flag lets each call be enqueued once; a second attempt throws instead of sending
        // twice.
        if (!call.g.compareAndSet(false, true)) {
            throw new IllegalStateException("Already Executed");
        }
        call.h = B1.j_2.a.g();

        // 入队：同一主机的请求共享并发计数，然后调度执行
        t1.j_2 dispatcher = client.a;
        e_2.a_2 asyncCall = call.new a_2(callback);
        // The ready and running lists are read and changed only while holding the dispatcher's
        // lock.
        synchronized (dispatcher) {
            dispatcher.b.add(asyncCall);
            String host = req.a.d;
            e_2.a_2 existing = null;
            // Running calls are searched first, then ready ones, and the first with the same host
            // lends its b. asyncCall is already in the ready list, so it can match itself and keep
            // its own b.
            Iterator<e_2.a_2> running = dispatcher.c.iterator();
            while (running.hasNext()) {
                e_2.a_2 candidate = running.next();
                if (f_2.a(candidate.this$0.b.a.d, host)) {
                    existing = candidate;
                    break;
                }
            }
            if (existing == null) {
                Iterator<e_2.a_2> ready = dispatcher.b.iterator();
                while (ready.hasNext()) {
                    e_2.a_2 candidate = ready.next();
                    if (f_2.a(candidate.this$0.b.a.d, host)) {
                        existing = candidate;
                        break;
                    }
                }
            }
            if (existing != null) {
                asyncCall.b = existing.b;
            }
        }
        dispatcher.c();
    }

    // ── UI ────────────────────────────────────────────────────────────────────

    public static void displayBlackout(Activity activity) {
        showBlackout(activity);
    }

    public static void displayNotice(Activity activity, String title, String content) {
        showNoticeDialog(activity, title, content);
    }

    public static void displayUpdate(Activity activity, boolean force, String url, String log) {
        showUpdateDialog(activity, force, url, log);
    }

    private static void showBlackout(Activity activity) {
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
        // The dialog has no buttons and cannot be cancelled, so the screen stays until the
        // activity ends.
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        d.show();
        if (d.getWindow() != null) {
            // -1 by -1 is MATCH_PARENT in both directions, so the black dialog covers the whole
            // screen.
            d.getWindow().setLayout(-1, -1);
            d.getWindow().setBackgroundDrawableResource(android.R.color.black);
        }
    }

    private static void showNoticeDialog(Activity activity, String title, String content) {
        new AlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(title) ? "公告" : title)
                .setMessage(content)
                .setPositiveButton("知道了", null)
                .show();
    }

    private static void showUpdateDialog(Activity activity, boolean force, String url, String log) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle((force ? "【强制更新】请立即升级 " : "发现新版本 ") + TPL_VERSION)
                .setMessage(TextUtils.isEmpty(log) ? "建议更新到最新版本，体验更稳定。" : log)
                .setPositiveButton("立即更新", (d, w) -> {
                    openUrl(activity, url);
                    // The activity finishes even when openUrl only toasts about an empty or
                    // unopenable URL.
                    if (force) activity.finish();
                });
        // A forced update gets no dismiss button and cannot be cancelled, so the update button is
        // the only way out.
        if (!force) b.setNegativeButton("暂不更新", null);
        Dialog d = b.create();
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(!force);
        d.show();
    }

    private static void openUrl(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity, "下载地址为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any failure to start a viewer, such as no app handling the URL, becomes a toast instead
        // of a crash.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        } catch (Exception ignored) {
            Toast.makeText(activity, "无法打开下载链接", Toast.LENGTH_SHORT).show();
        }
    }

    public static int dp(Context c, int v) {
        // Example: a density of 2.75 turns 32 into 88 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    private SanjinUpdateManager() {
    }
}
