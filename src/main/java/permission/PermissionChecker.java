/*
 * Fetches the system NotificationManager once in the constructor and keeps it for later checks.
 */
package permission;

import android.app.NotificationManager;
import android.content.Context;

/** 通知权限的检查：经由系统 NotificationManager 判断通知是否开启。 */
public final class PermissionChecker {

    public final NotificationManager notificationManager;

    public PermissionChecker(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Keeps the call that needs API 24 apart from the outer class.
     */
    public static final class Api24 {
        public static boolean areNotificationsEnabled(NotificationManager manager) {
            return manager.areNotificationsEnabled();
        }
    }
}
