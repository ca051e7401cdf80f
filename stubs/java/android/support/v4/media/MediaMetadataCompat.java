// Stand-in for AndroidX media's MediaMetadataCompat (served only as an AAR): a Bundle of metadata
// that converts to the framework MediaMetadata through a Parcel.
package android.support.v4.media;

import android.media.MediaMetadata;
import android.os.Bundle;
import android.os.Parcel;
import android.util.ArrayMap;

public final class MediaMetadataCompat {
    /** Value type of each known key: 0 long, 1 text, 2 bitmap, 3 rating. */
    public static final ArrayMap<String, Integer> METADATA_KEYS_TYPE = new ArrayMap<>();

    static {
        // Only five keys are typed here, whereas AndroidX types many more. So this Builder check
        // lets through, for instance, a bitmap under android.media.metadata.DISPLAY_TITLE, which
        // AndroidX rejects.
        METADATA_KEYS_TYPE.put("android.media.metadata.TITLE", 1);
        METADATA_KEYS_TYPE.put("android.media.metadata.ARTIST", 1);
        METADATA_KEYS_TYPE.put("android.media.metadata.ALBUM", 1);
        METADATA_KEYS_TYPE.put("android.media.metadata.DURATION", 0);
        METADATA_KEYS_TYPE.put("android.media.metadata.ALBUM_ART", 2);
    }

    public final Bundle mBundle;
    /** The framework metadata, made on first use. */
    public MediaMetadata mMetadataFwk;

    public MediaMetadataCompat(Bundle bundle) {
        mBundle = new Bundle(bundle);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mBundle);
    }

    /** The builder. */
    public static final class Builder {
        public final Bundle mBundle = new Bundle();

        public Builder putString(String key, String value) {
            check(key, 1, "a String");
            mBundle.putCharSequence(key, value);
            return this;
        }

        public Builder putBitmap(String key, android.graphics.Bitmap value) {
            check(key, 2, "a Bitmap");
            mBundle.putParcelable(key, value);
            return this;
        }

        private static void check(String key, int type, String what) {
            Integer known = METADATA_KEYS_TYPE.get(key);
            if (known != null && known != type) {
                throw new IllegalArgumentException("The " + key + " key cannot be used to put " + what);
            }
        }
    }
}
