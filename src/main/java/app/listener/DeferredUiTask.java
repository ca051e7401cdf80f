/*
 * Holds the bitmap, the key and the view together until run is called on the main thread.
 */
package app.listener;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Runs on the main thread after ArtLoadTask decoded a cover: shows it only if the view is still
 * tagged with the same cache key, so a recycled row never gets another song's cover.
 */
public final class DeferredUiTask implements Runnable {

    public final Bitmap bitmap;
    public final String key;
    public final ImageView view;

    public DeferredUiTask(Bitmap bitmap, String key, ImageView view) {
        this.bitmap = bitmap;
        this.key = key;
        this.view = view;
    }

    @Override
    public void run() {
        // A null tag, or a tag changed to another key, fails equals. A null bitmap or a stale
        // request therefore leaves the view untouched.
        if (bitmap != null && key.equals(view.getTag())) {
            view.setImageBitmap(bitmap);
        }
    }
}
