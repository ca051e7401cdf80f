// Stand-in for AndroidX core's NotificationCompat.Builder (served only as an AAR), under the
// generated name the app uses: the notification's data, which common.CompatBuilder turns into a
// platform Notification.
package A;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

import androidx.core.graphics.drawable.IconCompat;

import common.NotificationStyle;

import java.util.ArrayList;

public class n_2 {
    public Context a;
    /** actions */
    public ArrayList<Notification.Action> b;
    /** invisible actions */
    public ArrayList<Notification.Action> c;
    /** persons */
    public ArrayList<android.app.Person> d;
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public IconCompat h;
    /** priority */
    public int i;
    /** show when */
    public boolean j;
    public NotificationStyle k;
    /** sub text */
    public CharSequence l;
    /** visibility */
    public int n;
    /** channel id */
    public String o;
    /** allow system generated contextual actions */
    public boolean p;
    /** the notification template: when, icon, flags */
    public Notification q;
    /** people */
    public ArrayList<String> r;

    /** addAction */
    public n_2 a(int icon, CharSequence title, PendingIntent intent) {
        b.add(new Notification.Action.Builder(Icon.createWithResource(a, icon), b(title), intent).build());
        return this;
    }

    /** Limits a text to 5120 chars. */
    public static CharSequence b(CharSequence text) {
        if (text != null && text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return text;
    }
}
