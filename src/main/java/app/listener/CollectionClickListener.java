/*
 * Keeps one CollectionActivity and forwards each click to it according to the fixed mode. Every
 * value other than 0 and 1 falls to the default branch, so an unlisted mode calls playAll(true).
 */
package app.listener;

import android.view.View;

import com.welbero.CollectionActivity;

/** 歌单详情页(CollectionActivity)按钮的点击分发. mode: 0 关闭页面, 1 playAll(false), 其他 playAll(true). */
public final class CollectionClickListener implements View.OnClickListener {

    public final int mode;
    public final CollectionActivity activity;

    public CollectionClickListener(CollectionActivity collectionActivity, int mode) {
        this.mode = mode;
        this.activity = collectionActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {

            case 0:
                activity.finish();
                break;

            case 1:
                activity.playAll(false);
                break;

            default:
                activity.playAll(true);
                break;
        }
    }
}
