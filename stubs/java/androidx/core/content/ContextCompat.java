// Stand-in for AndroidX core's ContextCompat receiver registration (served only as an AAR).
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Process;

public class ContextCompat {
    /** The signature permission that keeps a receiver private before API 33. */
    public static String obtainAndCheckReceiverPermission(Context context) {
        String permission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Permission " + permission + " is required by your application to receive broadcasts, please add it to your manifest");
        }
        return permission;
    }

    /** API 26 to 32: a not-exported receiver is guarded by the app's own permission. */
    public static class Api26Impl {
        public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission,
                Handler scheduler, int flags) {
            // Here the not-exported flag always swaps in the app's own permission, dropping any
            // permission passed in; AndroidX does so only when none is passed.
            if ((flags & Context.RECEIVER_NOT_EXPORTED) != 0) {
                return context.registerReceiver(receiver, filter, obtainAndCheckReceiverPermission(context), scheduler);
            }
            return context.registerReceiver(receiver, filter, permission, scheduler, flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
        }
    }

    /** API 33 and later: the flags go to the platform. */
    public static class Api33Impl {
        public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission,
                Handler scheduler, int flags) {
            return context.registerReceiver(receiver, filter, permission, scheduler, flags);
        }
    }
}
