package common;

import A.n_2;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;

/**
 * Builds the platform Notification.Builder from a builder's data.
 */
public class CompatBuilder {
    public final Notification.Builder platformBuilder;
    public final n_2 b;
    /** Extras that only the pre-N builder needs set by hand. */
    public final Bundle c = new Bundle();

    public CompatBuilder(n_2 b) {
        this.b = b;
        Notification n = b.q;
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(b.a, b.o) : new Notification.Builder(b.a);
        builder.setWhen(n.when)
                .setSmallIcon(n.icon, n.iconLevel)
                .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setContentTitle(b.e)
                .setContentText(b.f)
                .setContentIntent(b.g)
                .setSubText(b.l)
                .setPriority(b.i)
                .setShowWhen(b.j)
                .setVisibility(b.n);
        if (b.h != null) {
            builder.setLargeIcon(b.h.c());
        }
        for (Notification.Action action : b.b) {
            builder.addAction(action);
        }
        for (String person : b.r) {
            builder.addPerson(person);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(b.p);
        }
        platformBuilder = builder;
    }

    public static final class a_2 {
        /** build */
        public static Notification a(Notification.Builder builder) {
            return builder.build();
        }
    }

    public static final class c_2 {
        /** setExtras */
        public static void a(Notification.Builder builder, Bundle extras) {
            builder.setExtras(extras);
        }
    }
}
