/*
 * Copies a NotificationCompat.Builder's fields onto a new platform Notification.Builder in a
 * single constructor pass. The result is left in platformBuilder, and this object is what
 * NotificationStyle.applyToBuilder receives.
 */
package common;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;

/**
 * Builds the platform Notification.Builder from a builder's data.
 */
public class CompatBuilder {
    public final Notification.Builder platformBuilder;
    public final NotificationCompat.Builder mBuilderCompat;
    /** Extras that only the pre-N builder needs set by hand. */
    public final Bundle mExtras = new Bundle();

    public CompatBuilder(NotificationCompat.Builder b) {
        mBuilderCompat = b;
        Notification n = b.mNotification;
        // Android O and later tie each notification to a channel, so that constructor also takes
        // mChannelId.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(b.mContext, b.mChannelId) : new Notification.Builder(b.mContext);
        builder.setWhen(n.when)
                .setSmallIcon(n.icon, n.iconLevel)
                .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setContentTitle(b.mContentTitle)
                .setContentText(b.mContentText)
                .setContentIntent(b.mContentIntent)
                .setSubText(b.mSubText)
                .setPriority(b.mPriority)
                .setShowWhen(b.mShowWhen)
                .setVisibility(b.mVisibility);
        if (b.mLargeIcon != null) {
            builder.setLargeIcon(b.mLargeIcon.toIcon());
        }
        // Actions and people are added in the order of the compat builder's lists.
        for (Notification.Action action : b.mActions) {
            builder.addAction(action);
        }
        for (String person : b.mPeople) {
            builder.addPerson(person);
        }
        // setAllowSystemGeneratedContextualActions exists only from Android Q, so older versions
        // skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(b.mAllowSystemGeneratedContextualActions);
        }
        platformBuilder = builder;
    }
}
