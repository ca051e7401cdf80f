package adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.welbero.R;
import model.Song;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Cover loader with an in-memory cache and a small thread pool.
// Order: MediaStore album art, then the picture embedded in the audio file; the placeholder is shown meanwhile.
public final class ImageLoader {

    // Decoded covers, limited to 12 MB of bitmap bytes
    public static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12582912) {
        // Entries are weighed in bytes, so the 12582912-byte limit is a byte budget, not an entry
        // count.
        @Override public final int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * At most three covers decode at once; further tasks wait in the pool's queue.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(3);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final int placeholderRes = R.drawable.ic_music_note;

    /**
     * Synchronously decodes a cover, downsampled by powers of two while the shorter side stays at least {@code size}.
     * Callers must run the method in background threads. Returned may be null.
     */
    public static Bitmap loadBitmap(Context context, Song song, int size) {
        Bitmap bmp = null;

        // 1) Prioritize the album art provided by MediaStore.
        if (song.albumId > 0) {
            // Any failure here leaves bmp null, so the embedded picture is tried next.
            try {
                Uri uri = Uri.parse("content://media/external/audio/albumart/" + song.albumId);
                InputStream is = context.getContentResolver().openInputStream(uri);
                if (is != null) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass reads only the dimensions and consumes the stream, so the
                    // stream is closed and opened again for the real decode.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, opts);
                    is.close();

                    int sampleSize = 1;
                    int w = opts.outWidth;
                    int h = opts.outHeight;
                    if (w > 0 && h > 0 && size > 0) {
                        // Example: 1000x800 at size 200: 800/2=400 and 800/4=200 pass, 800/8=100
                        // fails, so sampleSize is 4 and the short side decodes to 200.
                        int shorter = Math.min(w, h);
                        while (shorter / (sampleSize * 2) >= size) sampleSize *= 2;
                    }
                    opts.inSampleSize = sampleSize;
                    opts.inJustDecodeBounds = false;
                    // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha, so about twice
                    // as many covers fit in the cache.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    is = context.getContentResolver().openInputStream(uri);
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is, null, opts);
                        is.close();
                    }
                }
            } catch (Exception ignored) {}
        }

        // 2) Fall back to the picture embedded in the audio file's metadata.
        if (bmp == null && song.path != null && !song.path.isEmpty()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Try the content URI first, then the file path.
                try {
                    // If the content URI fails, the file path is tried; if that also throws, the
                    // outer catch leaves bmp null.
                    retriever.setDataSource(context,
                            ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.songId));
                } catch (Exception e) {
                    retriever.setDataSource(song.path);
                }
                byte[] art = retriever.getEmbeddedPicture();
                if (art != null) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    // Bounds only; the same byte array is decoded again below, so nothing needs
                    // reopening.
                    BitmapFactory.decodeByteArray(art, 0, art.length, opts);
                    int sampleSize = 1;
                    int w = opts.outWidth;
                    int h = opts.outHeight;
                    if (w > 0 && h > 0 && size > 0) {
                        int shorter = Math.min(w, h);
                        while (shorter / (sampleSize * 2) >= size) sampleSize *= 2;
                    }
                    opts.inSampleSize = sampleSize;
                    opts.inJustDecodeBounds = false;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeByteArray(art, 0, art.length, opts);
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    // Released in finally so a failed read still frees the retriever; errors from
                    // release are ignored.
                    retriever.release();
                } catch (Exception ignored) {}
            }
        }

        if (bmp != null) {
            // Key is "albumId#size#path", with path only when albumId is 0, e.g. "42#160#". Songs
            // of one album share one entry per size. Must match the keys built in getBitmap and
            // displayArt.
            cache.put(song.albumId + "#" + size + "#" + (song.albumId == 0 ? song.path : ""), bmp);
        }
        return bmp;
    }

    /**
     * Returns the cached cover, or decodes it synchronously and caches it.
     */
    public static Bitmap getBitmap(Context context, Song song, int size) {
        // A null song gives null without touching the cache.
        if (song == null) return null;
        String key = song.albumId + "#" + size + "#" + (song.albumId == 0 ? song.path : "");
        Bitmap cached = cache.get(key);
        if (cached != null) return cached;
        Bitmap bmp = loadBitmap(context, song, size);
        if (bmp != null) cache.put(key, bmp);
        return bmp;
    }

    /**
     * Asynchronous loading: shows a cached cover or the placeholder at once; otherwise the view is tagged with the
     * cache key and the cover is decoded on the pool and posted to the main thread.
     */
    public static void displayArt(ImageView view, Song song, int size) {
        if (view == null) return;
        if (song == null) {
            view.setImageResource(placeholderRes);
            return;
        }
        String key = song.albumId + "#" + size + "#" + (song.albumId == 0 ? song.path : "");
        // The tag is set even on a cache hit, so it always holds the key of the song bound last.
        view.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Display the placeholder while decoding
        view.setImageResource(placeholderRes);
        // The placeholder stays until the pool's result is posted back to the main thread.
        executor.execute(new ArtLoadTask(view, song, size, key));
    }
}
