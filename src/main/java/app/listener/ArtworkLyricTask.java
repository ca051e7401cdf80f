/*
 * Background job for the player screen that either builds a blurred backdrop from the song's cover
 * or loads a lyrics file kept beside the audio file. run captures the song id first and does the
 * slow decoding or parsing off the main thread. It then posts the result through the activity's
 * handler. The posted code compares that id with the activity's currentSongId, so a task started
 * for a song that has since been replaced applies nothing.
 */
package app.listener;

import android.graphics.Bitmap;

import com.welbero.PlayerActivity;

import adapter.ImageLoader;
import lyric.LyricParser;
import model.Song;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/** 播放页后台任务. mode: 0 模糊封面背景, 其他 读取同名 .lrc 歌词. 结果回到主线程时若已换歌则丢弃. */
public final class ArtworkLyricTask implements Runnable {

    public final PlayerActivity activity;
    public final Song song;
    public final int mode;

    public ArtworkLyricTask(PlayerActivity activity, Song song, int mode) {
        this.activity = activity;
        this.song = song;
        this.mode = mode;
    }

    @Override
    public final void run() {
        final PlayerActivity a = activity;
        final long songId = song.songId;
        switch (mode) {

            case 0:
                Bitmap cover = ImageLoader.getBitmap(a.getApplicationContext(), song, 640);
                // When no cover can be decoded, nothing is posted and the backdrop stays as it is.
                if (cover == null) return;
                final Bitmap blurred = blur(cover);
                a.handler.post(() -> {
                    if (a.currentSongId == songId) a.coverImage.setImageBitmap(blurred);
                });
                break;

            default:
                // "/music/a.mp3" looks for "/music/a.lrc".
                File audio = new File(song.path);
                String name = audio.getName();
                int dot = name.lastIndexOf('.');
                // A dot at index 0 is not taken as an extension, so ".mp3" looks for ".mp3.lrc".
                File lrc = new File(audio.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".lrc");
                if (!lrc.isFile()) return;
                final ArrayList<LyricParser.LyricLine> lines;
                try (InputStream in = new FileInputStream(lrc)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    // The whole file is buffered before decoding, so multi-byte UTF-8 characters
                    // are never split across reads.
                    for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
                    lines = LyricParser.parse(bytes.toString("UTF-8"));
                } catch (Exception e) {
                    return;
                }
                a.handler.post(() -> {
                    if (a.currentSongId == songId) a.lyricsView.setLines(lines);
                });
                break;
        }
    }

    /**
     * Shrinks the cover to 48 px wide and runs a 5x5 box blur twice over it; the image view's
     * scaling then spreads it smoothly over the screen.
     */
    private static Bitmap blur(Bitmap src) {
        // The height keeps the aspect ratio, so a 1000x500 cover gives 48x24. The Math.max calls
        // guard against a zero width and against a height that rounds to 0.
        int w = 48, h = Math.max(1, Math.round(48f * src.getHeight() / Math.max(1, src.getWidth())));
        Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int r = 0, g = 0, b = 0, n = 0;
                    for (int dy = -2; dy <= 2; dy++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            int xx = x + dx, yy = y + dy;
                            // Window cells outside the image are skipped, and n counts only the
                            // cells used. A corner pixel averages 9 cells, one on a side averages
                            // 15, and one two cells inside averages 25. n is never 0, because the
                            // pixel itself is always inside.
                            if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                            int pixel = px[yy * w + xx];
                            r += (pixel >> 16) & 0xff;
                            g += (pixel >> 8) & 0xff;
                            b += pixel & 0xff;
                            n++;
                        }
                    }
                    // Alpha is forced to opaque and each channel is the integer mean; px then
                    // feeds the next pass.
                    out[y * w + x] = 0xff000000 | (r / n) << 16 | (g / n) << 8 | (b / n);
                }
            }
            px = out;
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(px, 0, w, 0, 0, w, h);
        return result;
    }
}
