// Stand-in for AndroidX core's IconCompat (served only as an AAR): a typed icon that becomes a
// framework Icon.
package androidx.core.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public class IconCompat {
    public static final int TYPE_BITMAP = 1;

    public final int a;
    public Bitmap b;

    public IconCompat(int type) {
        a = type;
    }

    /** toIcon: the framework Icon of a bitmap icon. */
    public Icon c() {
        if (a != TYPE_BITMAP) {
            throw new IllegalArgumentException("Unsupported icon type " + a);
        }
        return Icon.createWithBitmap(b);
    }
}
