package adapter;

import app.listener.DeferredUiTask;
import android.graphics.Bitmap;
import android.widget.ImageView;
import model.Song;

// Background task that decodes a cover and hands the result to the main thread.
public final class ArtLoadTask implements Runnable {

    public final ImageView view;
    public final Song song;
    public final int size;
    /**
     * Cache key the view was tagged with when this task was queued; it goes with the bitmap to the
     * UI task.
     */
    public final String key;

    public ArtLoadTask(ImageView view, Song song, int size, String key) {
        this.view = view;
        this.song = song;
        this.size = size;
        this.key = key;
    }

    // Runs on the ExecutorService pool; do not touch the UI synchronously.
    @Override
    public final void run() {
        // bmp may be null; it is posted either way.
        Bitmap bmp = ImageLoader.loadBitmap(view.getContext().getApplicationContext(), song, size);
        // Switch to the main thread for the UI update.
        ImageLoader.mainHandler.post(new DeferredUiTask(bmp, key, view));
    }
}
