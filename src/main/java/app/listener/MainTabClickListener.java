/*
 * Binds one tab view to a fixed index, so a click forwards that index to MainActivity.selectTab.
 * Each tab needs its own instance.
 */
package app.listener;

import android.view.View;

import com.welbero.MainActivity;

/** 首页 Tab 的点击分发. 每个 Tab 的 position 由构造参数固定, 交给 MainActivity#selectTab. */
public final class MainTabClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final int position;

    public MainTabClickListener(MainActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(final View view) {
        activity.selectTab(position);
    }
}
