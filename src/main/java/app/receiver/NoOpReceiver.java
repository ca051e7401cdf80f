/*
 * Receives broadcasts and does nothing with them; DEFAULT is a constant 0 assigned in a static
 * block.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NoOpReceiver extends BroadcastReceiver {
    public static final int DEFAULT;

    static {
        DEFAULT = 0;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}
