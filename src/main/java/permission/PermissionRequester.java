/*
 * Static wrapper over Activity.requestPermissions, a call present from API 23; requestCode comes
 * back with the result.
 */
package permission;

import android.app.Activity;

/** 运行时权限申请；结果回到 activity 的 onRequestPermissionsResult。 */
public final class PermissionRequester {

    public static void request(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    private PermissionRequester() {
    }
}
