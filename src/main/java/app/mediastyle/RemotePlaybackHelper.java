/*
 * Optionally sets the remote playback device name, icon and chip intent on a MediaStyle, and
 * returns the same style.
 */
package app.mediastyle;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;

public final class RemotePlaybackHelper {

    @SuppressLint({"MissingPermission"})
    public static Notification.MediaStyle applyRemotePlayback(Notification.MediaStyle mediaStyle, CharSequence deviceName, int iconResource, PendingIntent chipIntent, Boolean showRemotePlaybackInfo) {
        // The Boolean flag is unboxed, so null throws NullPointerException, and false returns the
        // style untouched.
        if (showRemotePlaybackInfo.booleanValue()) {
            mediaStyle.setRemotePlaybackInfo(deviceName, iconResource, chipIntent);
        }
        return mediaStyle;
    }
}
