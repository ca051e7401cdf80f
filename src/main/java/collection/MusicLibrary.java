/*
 * Holds the process-wide song list and an id index that LibraryScanTask fills, each guarded by
 * locking the collection itself, plus the volatile loaded and loading flags the scan checks.
 * Readers get copies or lookups made under the same locks.
 */
package collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.Song;

public final class MusicLibrary {

    public static final MusicLibrary shared = new MusicLibrary();

    public interface LoadCallback {
        void onLoaded(List<Song> songs);
    }

    public final ArrayList<Song> tracks = new ArrayList<>();

    public final HashMap<Long, Song> trackById = new HashMap<>();

    public volatile boolean loaded = false;
    public volatile boolean loading = false;

    /**
     * 返回曲目列表的内存快照。
     */
    public ArrayList<Song> getTracks() {
        synchronized (tracks) {
            return new ArrayList<>(tracks);
        }
    }

    public ArrayList<Song> getTracksByIds(
            ArrayList<Long> ids
    ) {

        ArrayList<Song> result =
                new ArrayList<Song>();

        // Ids with no Song in the index are skipped, so the result can be shorter than ids. Its
        // order follows ids, and a repeated id yields the same Song twice.
        synchronized (trackById) {

            for (Long id : ids) {

                Song s =
                        trackById.get(id);

                if (s != null) {
                    result.add(s);
                }
            }
        }

        return result;
    }

    public static final class SearchFilter {
        public String key = "";
        public String title = "";
        public String subtitle = "";
        public int iconRes = 0;
        public final ArrayList<Song> songs = new ArrayList<Song>();
        public final ArrayList<Long> songIds = new ArrayList<Long>();
    }
}
