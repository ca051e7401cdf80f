// Stand-in for AndroidX core's NotificationCompat.Builder (served only as an AAR): the
// notification's data, which common.CompatBuilder turns into a platform Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

import androidx.core.graphics.drawable.IconCompat;

import common.NotificationStyle;

import java.util.ArrayList;

public class NotificationCompat {
    public static class Builder {
        public Context mContext;
        public ArrayList<Notification.Action> mActions;
        public ArrayList<Notification.Action> mInvisibleActions;
        public ArrayList<android.app.Person> mPersonList;
        public CharSequence mContentTitle;
        public CharSequence mContentText;
        public PendingIntent mContentIntent;
        public IconCompat mLargeIcon;
        public int mPriority;
        public boolean mShowWhen;
        public NotificationStyle mStyle;
        public CharSequence mSubText;
        public int mVisibility;
        public String mChannelId;
        public boolean mAllowSystemGeneratedContextualActions;
        /** the notification template: when, icon, flags */
        public Notification mNotification;
        public ArrayList<String> mPeople;

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            // No constructor fills mActions here, so it is null until set, unlike AndroidX's empty
            // list. A platform action is stored where AndroidX stores a NotificationCompat.Action,
            // and AndroidX gives icon 0 no icon.
            mActions.add(new Notification.Action.Builder(Icon.createWithResource(mContext, icon), limitCharSequenceLength(title), intent).build());
            return this;
        }

        /** Limits a text to 5120 chars. */
        public static CharSequence limitCharSequenceLength(CharSequence text) {
            if (text != null && text.length() > 5120) {
                return text.subSequence(0, 5120);
            }
            return text;
        }
    }
}
