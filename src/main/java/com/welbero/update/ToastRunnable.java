/*
 * Carries a toast request onto the UI thread: UpdateCheckCallback posts it with runOnUiThread, and
 * run shows the network-error toast for action 0 and the generic check-failed toast for any other
 * value.
 */
package com.welbero.update;

import android.app.Activity;

// action 0: 网络异常提示；其他: 检查更新失败提示
public final class ToastRunnable implements Runnable {
    public final int action;
    public final Activity activity;

    public ToastRunnable(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                UpdateCheckCallback.showNetworkErrorToast(this.activity);
                return;
            default:
                UpdateCheckCallback.showCheckFailedToast(this.activity);
                return;
        }
    }
}
