// Stand-in for AndroidX Activity's ActivityResult (androidx.activity is served only as an AAR):
// the result code and data intent an activity returned.
package androidx.activity.result;

import android.content.Intent;

/**
 * Public fields here; AndroidX hides them behind getResultCode and getData.
 */
public final class ActivityResult {
    public final Intent data;
    public final int resultCode;

    public ActivityResult(int resultCode, Intent data) {
        this.data = data;
        this.resultCode = resultCode;
    }
}
