// Stand-in for AndroidX core's ServiceCompat API 24 helper (served only as an AAR).
package A;

import android.app.Service;

public class u_2 {
    /** stopForeground(flags) */
    public static void a(Service service, int flags) {
        service.stopForeground(flags);
    }
}
