// Stand-in for AndroidX core's IconCompat (served only as an AAR): a typed icon that becomes a
// framework Icon.
package androidx.core.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public class IconCompat {
    public static final int TYPE_BITMAP = 1;

    public final int mType;
    public Bitmap mObj1;

    public IconCompat(int type) {
        mType = type;
    }

    /** toIcon: the framework Icon of a bitmap icon. */
    public Icon toIcon() {
        if (mType != TYPE_BITMAP) {
            throw new IllegalArgumentException("Unsupported icon type " + mType);
        }
        return Icon.createWithBitmap(mObj1);
    }
}
