// Stand-in for AndroidX media's MediaMetadataCompat (served only as an AAR): a Bundle of metadata
// that converts to the framework MediaMetadata through a Parcel.
package android.support.v4.media;

import android.media.MediaMetadata;
import android.os.Bundle;
import android.os.Parcel;

import p.h_2;

public final class MediaMetadataCompat {
    /** Value type of each known key: 0 long, 1 text, 2 bitmap, 3 rating. */
    public static final h_2<String, Integer> c = new h_2<>();

    static {
        c.put("android.media.metadata.TITLE", 1);
        c.put("android.media.metadata.ARTIST", 1);
        c.put("android.media.metadata.ALBUM", 1);
        c.put("android.media.metadata.DURATION", 0);
        c.put("android.media.metadata.ALBUM_ART", 2);
    }

    public final Bundle a;
    /** The framework metadata, made on first use. */
    public MediaMetadata b;

    public MediaMetadataCompat(Bundle bundle) {
        a = new Bundle(bundle);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(a);
    }

    /** The builder. */
    public static final class b_2 {
        public final Bundle a = new Bundle();

        public b_2 b(String key, String value) {
            check(key, 1, "a String");
            a.putCharSequence(key, value);
            return this;
        }

        public b_2 a(String key, android.graphics.Bitmap value) {
            check(key, 2, "a Bitmap");
            a.putParcelable(key, value);
            return this;
        }

        private static void check(String key, int type, String what) {
            Integer known = c.get(key);
            if (known != null && known != type) {
                throw new IllegalArgumentException("The " + key + " key cannot be used to put " + what);
            }
        }
    }
}
