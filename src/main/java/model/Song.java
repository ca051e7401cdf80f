/*
 * Holds one track's metadata and is Serializable. The getters swap blank or "<unknown>" tags for
 * display fallbacks, and getTitle falls back to the file name. Equality and hashing depend on
 * songId alone.
 */
package model;

import java.io.Serializable;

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
        // The "<unknown>" check runs on the untrimmed title, while blankness is tested after
        // trimming; a title that passes is returned untrimmed.
        if (this.title != null && !this.title.trim().isEmpty() && !"<unknown>".equalsIgnoreCase(this.title)) {
            return this.title;
        }
        String name = this.path;
        if (name == null) {
            name = "";
        }
        // Only the part after the last slash is kept, e.g. "/music/a.b.mp3" becomes
        // "a.b.mp3", then "a.b".
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot, like ".mp3", whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public final String getArtist() {
        if (this.artist == null) {
            return "未知歌手";
        }
        String trim = this.artist.trim();
        // Unlike getAlbum, a plain "unknown" also counts as missing here, and a kept artist is
        // returned trimmed.
        return !trim.isEmpty() && !"<unknown>".equalsIgnoreCase(trim) && !"unknown".equalsIgnoreCase(trim) ? trim : "未知歌手";
    }

    public final String getAlbum() {
        if (this.album == null) {
            return "未知专辑";
        }
        String trim = this.album.trim();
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
        // Folds the high 32 bits into the low ones as Long.hashCode does, so songs with equal
        // songId hash alike.
        return (int) (this.songId ^ (this.songId >>> 32));
    }
}
