/*
 * Runnable posted for later UI work; mode picks the action and target carries the object it acts
 * on.
 */
package common;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.welbero.SearchActivity;

/** 延时执行的界面动作。mode 6: 搜索页打开后聚焦输入框并弹出键盘。 */
public final class DelayedAction implements Runnable {

    public final int mode;
    public final Object target;

    public DelayedAction(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        switch (mode) {
            case 6:
                // target must be a SearchActivity for mode 6; every other mode does nothing.
                SearchActivity activity = (SearchActivity) target;
                // Focus is requested first, because the input method shows a keyboard only for a
                // focused view.
                activity.searchInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(activity.searchInput, InputMethodManager.SHOW_IMPLICIT);
                break;
        }
    }
}
