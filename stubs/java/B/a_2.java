// Stand-in for AndroidX core's ContextCompat receiver registration (served only as an AAR).
package B;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Process;

public class a_2 {
    /** The signature permission that keeps a receiver private before API 33. */
    public static String b(Context context) {
        String permission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Permission " + permission + " is required by your application to receive broadcasts, please add it to your manifest");
        }
        return permission;
    }

    /** API 26 to 32: a not-exported receiver is guarded by the app's own permission. */
    public static class d_2 {
        public static Intent a(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission,
                Handler scheduler, int flags) {
            if ((flags & Context.RECEIVER_NOT_EXPORTED) != 0) {
                return context.registerReceiver(receiver, filter, b(context), scheduler);
            }
            return context.registerReceiver(receiver, filter, permission, scheduler, flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
        }
    }

    /** API 33 and later: the flags go to the platform. */
    public static class e_2 {
        public static Intent a(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission,
                Handler scheduler, int flags) {
            return context.registerReceiver(receiver, filter, permission, scheduler, flags);
        }
    }
}
