/*
 * Comparator over mixed objects; mode, fixed at construction, decides both the element type and
 * the sort key.
 */
package sort;

import java.util.Comparator;

import collection.MusicLibrary;
import model.Song;

/**
 * 首页列表的排序。mode 1 按歌手, 2 按时长(长→短), 3 按添加时间(新→旧), 4 按歌曲名;
 * 5, 6, 7 分别给歌手、文件夹、专辑分组按显示名排序。
 */
public final class OrderComparator implements Comparator<Object> {

    public final int mode;

    public OrderComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object first, Object second) {
        // Modes 5 and above expect SearchFilter elements and lower modes expect Song, so mixing
        // them throws ClassCastException.
        if (mode >= 5) {
            // Groups carry their shown name in title (see MainActivity.rebuildGroups).
            return ((MusicLibrary.SearchFilter) first).title.compareToIgnoreCase(((MusicLibrary.SearchFilter) second).title);
        }
        Song a = (Song) first;
        Song b = (Song) second;
        switch (mode) {
            case 1:
                return a.getArtist().compareToIgnoreCase(b.getArtist());
            case 2:
                // The arguments are swapped for descending order, so songs lasting 200000 and
                // 180000 ms put the 200000 one first.
                return Long.compare(b.duration, a.duration);
            case 3:
                return Long.compare(b.dateAdded, a.dateAdded);
            // Mode 4, and any value below 5 not listed above, sorts by title.
            default:
                return a.getTitle().compareToIgnoreCase(b.getTitle());
        }
    }
}
