package model;

import java.io.Serializable;

/**
 * Equality and hash use songId alone, so two Song objects with different text fields but the same
 * id count as the same song.
 */
public final class Song implements Serializable {
    public long songId;
    public String title = "";
    public String artist = "";
    public String album = "";
    public String path = "";
    public long duration;
    public long albumId;
    public long trackNumber;
    public long year;
    public long size;
    public long dateAdded;

    public final String getTitle() {
        String str = this.title;
        // A blank title or "<unknown>" (any case) falls back to the file name taken from path.
        if (str != null && !str.trim().isEmpty() && !"<unknown>".equalsIgnoreCase(this.title)) {
            return this.title;
        }
        String str2 = this.path;
        if (str2 == null) {
            str2 = "";
        }
        // 47 is '/': only the part after the last slash is kept, e.g. "/music/a.b.mp3" becomes
        // "a.b.mp3", then "a.b".
        int lastIndexOf = str2.lastIndexOf(47);
        if (lastIndexOf >= 0) {
            str2 = str2.substring(lastIndexOf + 1);
        }
        int lastIndexOf2 = str2.lastIndexOf(46);
        // 46 is '.'; index > 0 keeps a name that starts with a dot, like ".mp3", whole.
        return lastIndexOf2 > 0 ? str2.substring(0, lastIndexOf2) : str2;
    }

    public final String getArtist() {
        String str = this.artist;
        if (str == null) {
            return "未知歌手";
        }
        String trim = str.trim();
        // Returns the trimmed value; blank, "<unknown>" or "unknown" in any case gives the
        // fallback label. getAlbum rejects only "<unknown>".
        return !trim.isEmpty() && !"<unknown>".equalsIgnoreCase(trim) && !"unknown".equalsIgnoreCase(trim) ? trim : "未知歌手";
    }

    public final String getAlbum() {
        String str = this.album;
        if (str == null) {
            return "未知专辑";
        }
        String trim = str.trim();
        return !trim.isEmpty() && !"<unknown>".equalsIgnoreCase(trim) ? trim : "未知专辑";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Song)) {
            return false;
        }
        return this.songId == ((Song) obj).songId;
    }

    @Override
    public final int hashCode() {
        long j = this.songId;
        // Folds the 64-bit id into an int by XOR of its high and low halves.
        return (int) (j ^ (j >>> 32));
    }
}
