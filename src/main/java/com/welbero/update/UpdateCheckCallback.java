/*
 * Receives the asynchronous result of an update check on an OkHttp background thread and turns it
 * into UI work on the activity's UI thread. onResponse parses a 2xx JSON body into flags and
 * strings, then posts applyResult. applyResult shows at most one thing, in priority order:
 * blackout, update dialog, notice, or the up-to-date toast for manual checks. The manual flag
 * gates every failure toast, so silent checks stay quiet when the network or the server fails.
 */
package com.welbero.update;

import android.app.Activity;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class UpdateCheckCallback implements Callback {
    final boolean manual;
    final Activity activity;

    public UpdateCheckCallback(boolean manual, Activity activity) {
        this.manual = manual;
        this.activity = activity;
    }

    public static void showCheckFailedToast(Activity activity) {
        toastCheckFailed(activity);
    }

    public static void showNetworkErrorToast(Activity activity) {
        toastNetworkError(activity);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Connection errors and timeouts land here; only manual checks tell the user.
        if (this.manual) {
            this.activity.runOnUiThread(new ToastRunnable(this.activity, 0));
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            try {
                int code = response.code();
                // Only a 2xx reply with a body is parsed; other codes fall through to the
                // status-code toast below.
                if (200 <= code && code < 300) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        JSONObject data = new JSONObject(body.string());
                        // Missing keys take the opt defaults, so an empty JSON object means no
                        // update, no notice and not blocked.
                        final boolean needUpdate = data.optBoolean("needUpdate", false);
                        final boolean isForce = data.optBoolean("isForce", false);
                        final String downloadUrl = data.optString("downloadUrl", "");
                        final String updateLog = data.optString("updateLog", "");
                        final boolean isNoticeEnabled = data.optBoolean("isNoticeEnabled", false);
                        final String noticeTitle = data.optString("noticeTitle", "");
                        final String noticeContent = data.optString("noticeContent", "");
                        final boolean isBlocked = data.optBoolean("isBlocked", false);
                        final Activity target = this.activity;
                        // The values are copied into finals and the body is read into a string
                        // first, because the finally block closes the response before this
                        // runnable runs.
                        target.runOnUiThread(() -> applyResult(target, isBlocked, needUpdate, isForce,
                                downloadUrl, updateLog, isNoticeEnabled, noticeTitle, noticeContent, manual));
                        return;
                    }
                }
                // 非 2xx 或无响应体
                if (this.manual) {
                    final Activity target = this.activity;
                    // Posts a toast that includes the HTTP status code.
                    target.runOnUiThread(() -> toastCheckFailedCode(target, response));
                }
            } catch (Exception e) {
                // Malformed JSON or a failed body read ends here; manual checks get the generic
                // failure toast through action 1.
                if (this.manual) {
                    this.activity.runOnUiThread(new ToastRunnable(this.activity, 1));
                }
            }
        } finally {
            // Closing in finally releases the response on every path, including after the body has
            // been read.
            response.close();
        }
    }

    private static void toastCheckFailedCode(Activity activity, Response response) {
        Toast.makeText(activity, "检查失败：" + response.code(), Toast.LENGTH_SHORT).show();
    }

    private static void toastNetworkError(Activity activity) {
        Toast.makeText(activity, "网络异常，暂时无法检查更新", Toast.LENGTH_SHORT).show();
    }

    private static void applyResult(Activity activity, boolean isBlocked, boolean needUpdate, boolean isForce,
            String downloadUrl, String updateLog, boolean isNoticeEnabled, String noticeTitle,
            String noticeContent, boolean manual) {
        // The activity may have begun finishing while the request was in flight, so nothing is
        // shown then.
        if (activity.isFinishing()) {
            return;
        }
        // Blocked takes priority and returns at once, so no update or notice dialog opens on top
        // of the blackout.
        if (isBlocked) {
            SanjinUpdateManager.displayBlackout(activity);
            return;
        }
        // An update takes priority over a notice; the up-to-date toast appears only for manual
        // checks when neither applies.
        if (needUpdate) {
            SanjinUpdateManager.displayUpdate(activity, isForce, downloadUrl, updateLog);
        } else if (isNoticeEnabled) {
            SanjinUpdateManager.displayNotice(activity, noticeTitle, noticeContent);
        } else if (manual) {
            Toast.makeText(activity, "当前已是最新版本 V7", Toast.LENGTH_SHORT).show();
        }
    }

    private static void toastCheckFailed(Activity activity) {
        Toast.makeText(activity, "检查更新失败", Toast.LENGTH_SHORT).show();
    }
}
