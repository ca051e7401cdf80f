/*
 * Reads the device's music list from MediaStore on a worker thread and publishes it into a
 * MusicLibrary. run() skips the query when the library is already loaded unless forced. Scans are
 * serialized by locking the library object and checking its loading flag. The de-duplicated rows
 * replace tracks and trackById under each collection's own lock, and run ends by posting a copy of
 * tracks to the callback through the given handler. The settings rescan starts it on a new Thread
 * with a main-looper Handler.
 */
package collection;

import task.ResultPoster;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;

import model.Song;

import java.util.ArrayList;
import java.util.HashMap;

public final class LibraryScanTask implements Runnable {

    private final MusicLibrary library;
    /**
     * When true, the scan runs even if library.loaded is already set.
     */
    private final boolean force;
    private final Context context;
    /**
     * The ResultPoster is posted to this handler, so the callback runs on the handler's thread
     * rather than on the scanning thread.
     */
    private final Handler handler;
    private final MusicLibrary.LoadCallback callback;

    public LibraryScanTask(
            MusicLibrary library,
            boolean force,
            Context context,
            Handler handler,
            MusicLibrary.LoadCallback callback) {

        this.library = library;
        this.force = force;
        this.context = context;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {

        // 仅在强制重扫或尚未加载时扫描
        if (force || !library.loaded) {

            Context app = context.getApplicationContext();

            // Concurrent tasks wait on this lock, so scans never overlap. A queued task made its
            // loaded check before waiting, so it scans again once the lock is free if that check
            // saw loaded false.
            synchronized (library) {

                if (!library.loading) {

                    library.loading = true;

                    ArrayList<Song> list = new ArrayList<>();
                    // map indexes the same Song objects as list, keyed by MediaStore _ID.
                    HashMap<Long, Song> map = new HashMap<>();

                    ContentResolver cr = app.getContentResolver();

                    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                    String[] projection = {
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.SIZE,
                            MediaStore.Audio.Media.DATE_ADDED,
                            MediaStore.Audio.Media.TRACK
                    };

                    // 可配置的最短时长(默认10秒)
                    long minDuration = LibraryStore.getInstance().prefs.getInt("min_duration", 10_000);
                    // With the default preference, the clause reads "is_music!=0 AND
                    // duration>=10000", keeping only rows flagged as music that last at least ten
                    // seconds.
                    String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0"
                            + " AND " + MediaStore.Audio.Media.DURATION + ">=" + minDuration;

                    Cursor c = null;
                    try {
                        // Rows arrive sorted by title, ignoring case. That order is what the
                        // library keeps and what decides which duplicate path wins. A failing
                        // query leaves c null, and the library is then replaced with empty
                        // collections.
                        c = cr.query(uri, projection, selection, null,
                                MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
                    } catch (Exception ignored) {
                    }

                    if (c != null) {
                        // try-with-resources closes the cursor. A missing column or any read error
                        // is swallowed, and the rows already added are kept.
                        try (Cursor closeable = c) {

                            int idCol = c.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media._ID);

                            int titleCol = c.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.TITLE);

                            int artistCol = c.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.ARTIST);

                            int albumCol = c.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.ALBUM);

                            int albumIdCol = c.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.ALBUM_ID);

                            int durCol = c.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.DURATION);

                            int pathCol = c.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.DATA);

                            int sizeCol = c.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.SIZE);

                            int addedCol = c.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.DATE_ADDED);

                            int trackCol = c.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.TRACK);

                            // 同一文件去重:按 DATA 路径记录,
                            // 保留排序最靠前(TITLE COLLATE NOCASE)的那一个.
                            HashMap<String, Boolean> seenPaths = new HashMap<>();

                            while (c.moveToNext()) {

                                Song s = new Song();

                                s.songId = c.getLong(idCol);

                                String title = c.getString(titleCol);
                                // Null text columns become empty strings, so the title, artist,
                                // album and path of a Song are never null.
                                s.title = title == null ? "" : title;

                                String artist = c.getString(artistCol);
                                s.artist = artist == null ? "" : artist;

                                String album = c.getString(albumCol);
                                s.album = album == null ? "" : album;

                                s.albumId = c.getLong(albumIdCol);

                                s.duration = c.getLong(durCol);

                                String path = c.getString(pathCol);
                                s.path = path == null ? "" : path;

                                s.size = c.getLong(sizeCol);

                                s.dateAdded = c.getLong(addedCol);

                                c.getInt(trackCol);

                                // 路径为空或已出现过则跳过(排序后第一条就是首选)
                                if (TextUtils.isEmpty(s.path) || seenPaths.containsKey(s.path)) {
                                    continue;
                                }
                                seenPaths.put(s.path, Boolean.TRUE);

                                list.add(s);
                                map.put(s.songId, s);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // Each collection is replaced under the same lock that getTracks and
                    // getTracksByIds take, so a reader sees all old or all new contents of one
                    // collection. The two collections are still swapped one after the other.
                    synchronized (library.tracks) {
                        library.tracks.clear();
                        library.tracks.addAll(list);
                    }

                    synchronized (library.trackById) {
                        library.trackById.clear();
                        library.trackById.putAll(map);
                    }

                    // loaded is set even when the query failed or returned nothing, so a later
                    // non-forced task skips the scan.
                    library.loaded = true;

                    System.currentTimeMillis();

                    library.loading = false;
                }
            }
        }

        // This step runs whether or not a scan happened, so every run delivers the current list.
        // getTracks returns a copy, so a later rescan does not change the list the callback
        // received.
        ArrayList<Song> snapshot = library.getTracks();

        // 在主线程把结果交给 callback
        handler.post(new ResultPoster(callback, 1, snapshot));
    }
}
