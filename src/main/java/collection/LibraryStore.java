/*
 * Reads favorites, recent plays, play counts and playlists from one SharedPreferences file into
 * memory once, in the constructor. After that, each mutating method writes its whole section back
 * as JSON. Public accessors lock the store and return copies of favorites and playlists. A caller
 * must assign the static instance before getInstance is used, and the listeners and the scan task
 * read and write prefs directly.
 */
package collection;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地音乐库的「状态存储」：收藏、最近播放、播放次数、歌单。
 *
 * 用 SharedPreferences(JSON) 持久化。
 * 进程内单例，由 {@link #instance} 持有，通过 {@link #getInstance} 获取。
 */
public final class LibraryStore {

    // ── 持久化 key ──────────────────────────────────────────
    private static final String PREF = "black_music_store";
    private static final String K_FAV = "favorites";      // JSONArray<long>
    private static final String K_RECENT = "recent";        // JSONArray<long>
    private static final String K_PLAYS = "plays";         // JSONObject {trackId: count}
    private static final String K_PLAYLISTS = "playlists";     // JSONArray<{name, ids:[long]}>

    /**
     * The same file also holds the auto_scan and min_duration settings written by other classes.
     */
    public final SharedPreferences prefs;

    // ── 内存态 ─────────────────────────────────────────
    public final LinkedHashSet<Long> favorites = new LinkedHashSet<Long>();
    /**
     * This class only loads recent and persists it in saveRecent; none of its methods change it.
     */
    public final LinkedList<Long> recent = new LinkedList<Long>();
    /**
     * Counts are keyed by the decimal trackId string, for example {"42":3}.
     */
    public final JSONObject playCounts = new JSONObject();
    public final ArrayList<Playlist> playlists = new ArrayList<Playlist>();

    /** 一个歌单：名称 + 有序的歌曲 id 列表 */
    public static final class Playlist {
        public final String name;
        public final ArrayList<Long> trackIds = new ArrayList<Long>();

        public Playlist(String name) {
            this.name = name;
        }
    }

    /**
     * Nothing in this class assigns it, so getInstance throws IllegalStateException until a caller
     * stores a LibraryStore here.
     */
    public static LibraryStore instance;

    public static LibraryStore getInstance() {
        LibraryStore store = instance;
        if (store == null) throw new IllegalStateException("LibraryStore not initialized");
        return store;
    }

    // ═══════════════════════════════════════════════════
    //  实现
    // ═══════════════════════════════════════════════════

    public LibraryStore(Context ctx) {
        // Each section is parsed in its own try block, so bad data loses only that section, or for
        // arrays the elements from the bad one on, while the other sections still load.
        prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // --- 收藏 ---
        try {
            JSONArray a = new JSONArray(prefs.getString(K_FAV, "[]"));
            for (int i = 0; i < a.length(); i++) favorites.add(a.getLong(i));
        } catch (Exception e) { }

        // --- 最近播放 ---
        try {
            JSONArray a = new JSONArray(prefs.getString(K_RECENT, "[]"));
            for (int i = 0; i < a.length(); i++) recent.add(a.getLong(i));
        } catch (Exception e) { }

        // --- 播放次数 ---
        try {
            JSONObject o = new JSONObject(prefs.getString(K_PLAYS, "{}"));
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                try {
                    // optInt turns a non-numeric count into 0, so the key is kept with a count of
                    // zero.
                    playCounts.put(k, o.optInt(k, 0));
                } catch (Exception e) { }
            }
        } catch (Exception e) { }

        // --- 歌单 ---
        try {
            JSONArray a = new JSONArray(prefs.getString(K_PLAYLISTS, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // A playlist with no name gets the default "歌单", and one with no ids array gets an
                // empty list.
                Playlist p = new Playlist(o.optString("name", "歌单"));
                JSONArray ids = o.optJSONArray("ids");
                if (ids != null) {
                    for (int j = 0; j < ids.length(); j++) p.trackIds.add(ids.getLong(j));
                }
                playlists.add(p);
            }
        } catch (Exception e) { }
    }

    // ── 收藏 ──────────────────────────────────────────

    public synchronized boolean isFavorite(long trackId) {
        return favorites.contains(trackId);
    }

    /**
     * @return 切换后的收藏状态（true = 已收藏）
     */
    public synchronized boolean toggleFavorite(long trackId) {
        boolean nowFav;
        // LinkedHashSet keeps insertion order, so an id that is removed and added again moves to
        // the end of the saved array.
        if (favorites.contains(trackId)) {
            favorites.remove(trackId);
            nowFav = false;
        } else {
            favorites.add(trackId);
            nowFav = true;
        }
        JSONArray a = new JSONArray();
        for (long id : favorites) a.put(id);
        // The whole favorites array is rewritten after each toggle. apply() updates the
        // preferences in memory at once and writes to disk in the background.
        prefs.edit().putString(K_FAV, a.toString()).apply();
        return nowFav;
    }

    public synchronized ArrayList<Long> getFavorites() {
        return new ArrayList<Long>(favorites);
    }

    // ── 播放次数 ──────────────────────────────────────

    /**
     * 记录一次播放（播放次数 +1）。
     */
    public synchronized void recordPlay(long trackId) {
        // Example: with {"42":3}, recordPlay(42) stores 4 and rewrites the whole object, while an
        // unseen id starts from 0 and becomes 1.
        int count = playCounts.optInt(String.valueOf(trackId), 0);
        try {
            playCounts.put(String.valueOf(trackId), count + 1);
        } catch (Exception e) { }
        prefs.edit().putString(K_PLAYS, playCounts.toString()).apply();
    }

    public synchronized int getPlayCount(long trackId) {
        return playCounts.optInt(String.valueOf(trackId), 0);
    }

    // ── 歌单 ──────────────────────────────────────────

    public synchronized ArrayList<Playlist> getPlaylists() {
        // Only the list is copied; the Playlist objects and their trackIds lists are the live
        // ones.
        return new ArrayList<Playlist>(playlists);
    }

    /**
     * @return true = 创建成功，false = 名称为空或同名歌单已存在
     */
    public synchronized boolean createPlaylist(String name) {
        // A null or blank name is rejected, the stored name is trimmed, and the duplicate check
        // ignores case. For example, with "Rock" present, " rock " returns false.
        if (name == null || name.trim().isEmpty()) return false;
        for (Playlist p : playlists) {
            if (p.name.equalsIgnoreCase(name.trim())) return false;
        }
        playlists.add(new Playlist(name.trim()));
        savePlaylists();
        return true;
    }

    /**
     * 把歌曲加入歌单（去重）。
     */
    public synchronized void addToPlaylist(String name, long trackId) {
        Playlist p = findPlaylist(name);
        if (p == null) {
            // findPlaylist matches exactly, and createPlaylist stores the name trimmed, so the
            // trimmed name is looked up. A name that differs from an existing one only by case
            // fails to create and is not found either, so nothing is added.
            createPlaylist(name);
            p = findPlaylist(name == null ? null : name.trim());
        }
        if (p == null) return;
        // contains compares the boxed ids by value, so an id appears at most once, and saving
        // happens only when something was added.
        if (!p.trackIds.contains(trackId)) {
            p.trackIds.add(trackId);
            savePlaylists();
        }
    }

    /**
     * The match is exact and case-sensitive, unlike createPlaylist's duplicate check, and a null
     * name returns null.
     */
    public synchronized Playlist findPlaylist(String name) {
        // 在已有 playlists 中查找指定名称的歌单
        for (Playlist p : playlists) {
            if (p.name.equals(name)) return p;
        }
        return null;
    }

    /**
     * Writes every playlist as {name, ids} and replaces the whole playlists key. It takes no lock
     * itself; here it is called from createPlaylist and addToPlaylist, which hold the store's
     * lock.
     */
    public void savePlaylists() {
        JSONArray a = new JSONArray();
        for (Playlist p : playlists) {
            JSONObject o = new JSONObject();
            try {
                o.put("name", p.name);
                JSONArray ids = new JSONArray();
                for (Long id : p.trackIds) ids.put(id);
                o.put("ids", ids);
            } catch (Exception e) { }
            a.put(o);
        }
        prefs.edit().putString(K_PLAYLISTS, a.toString()).apply();
    }

    /**
     * Replaces the stored recent list with the current ids, keeping their order.
     */
    public void saveRecent() {
        JSONArray a = new JSONArray();
        for (Long id : recent) a.put(id);
        prefs.edit().putString(K_RECENT, a.toString()).apply();
    }
}
