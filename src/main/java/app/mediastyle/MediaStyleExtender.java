/*
 * Builds a platform Notification.MediaStyle from the compact-action indices and session token, and
 * installs it on the builder's platform Notification.Builder. On API 34 and up, the style first
 * passes through the remote-playback helper with its flag false, which returns it unchanged.
 */
package app.mediastyle;

import common.CompatBuilder;
import common.NotificationStyle;

import android.app.Notification;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

public final class MediaStyleExtender extends NotificationStyle {
    /**
     * Indices of the actions shown in the collapsed notification; null skips setting them.
     */
    public int[] compactActions;
    public MediaSessionCompat.Token sessionToken;

    @Override
    public final void applyToBuilder(CompatBuilder builder) {
        Notification.MediaStyle style = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? MediaStyleHelper.applyStyleOptions(RemotePlaybackHelper.applyRemotePlayback(MediaStyleHelper.createMediaStyle(), null, 0, null, Boolean.FALSE), this.compactActions, this.sessionToken) : MediaStyleHelper.applyStyleOptions(MediaStyleHelper.createMediaStyle(), this.compactActions, this.sessionToken);
        MediaStyleHelper.setStyleOnBuilder(builder.platformBuilder, style);
    }
}
