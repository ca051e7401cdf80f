package app.mediastyle;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;

public final class RemotePlaybackHelper {

    @SuppressLint({"MissingPermission"})
    public static Notification.MediaStyle applyRemotePlayback(Notification.MediaStyle mediaStyle, CharSequence charSequence, int iconResource, PendingIntent pendingIntent, Boolean bool) {
        if (bool.booleanValue()) {
            mediaStyle.setRemotePlaybackInfo(charSequence, iconResource, pendingIntent);
        }
        return mediaStyle;
    }
}
