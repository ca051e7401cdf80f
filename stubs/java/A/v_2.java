// Stand-in for AndroidX core's ServiceCompat API 29 helper (served only as an AAR).
package A;

import android.app.Notification;
import android.app.Service;

public class v_2 {
    /** startForeground with a service type */
    public static void a(Service service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
