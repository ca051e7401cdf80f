// Stand-in for AndroidX Activity's ActivityResult (androidx.activity is served only as an AAR):
// the result code and data intent an activity returned.
package androidx.activity.result;

import android.content.Intent;

public final class a_2 {
    public final Intent a;
    public final int b;

    public a_2(Intent intent, int i) {
        this.a = intent;
        this.b = i;
    }
}
