// Stand-in for AndroidX core's ServiceCompat API 34 helper (served only as an AAR).
package A;

import android.app.Notification;
import android.app.Service;

public class w_2 {
    /** startForeground with a service type */
    public static void a(Service service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
