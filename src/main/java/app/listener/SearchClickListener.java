/*
 * Click handler for the search screen's buttons, with the action chosen by mode at construction;
 * both actions touch only the owning activity.
 */
package app.listener;

import android.view.View;

import com.welbero.SearchActivity;

/** 搜索页按钮的点击分发. mode: 0 返回, 其他 清空输入. */
public final class SearchClickListener implements View.OnClickListener {

    public final SearchActivity activity;
    public final int mode;

    public SearchClickListener(SearchActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.finish();
                break;
            // Every mode other than 0 clears the input, unknown values included.
            default:
                // Clearing the text runs the watcher, which empties the list and hides the empty view.
                activity.searchInput.setText("");
                break;
        }
    }
}
