/*
 * Static wrappers around Notification.MediaStyle that create a style, set the compact-view action
 * indices and the media session token when they are present, and attach the finished style to a
 * platform Notification.Builder.
 */
package app.mediastyle;

import android.app.Notification;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;

public final class MediaStyleHelper {

    public static Notification.MediaStyle createMediaStyle() {
        return new Notification.MediaStyle();
    }

    /**
     * Applies each option only when it is non-null and returns the same style instance, so calls
     * can be nested as MediaStyleExtender does.
     */
    public static Notification.MediaStyle applyStyleOptions(Notification.MediaStyle style, int[] compactActions, MediaSessionCompat.Token sessionToken) {
        if (compactActions != null) {
            setCompactActions(style, compactActions);
        }
        if (sessionToken != null) {
            // The compat token wraps a framework token in mInner, which is cast to the
            // MediaSession.Token type the platform style expects.
            setSessionToken(style, (MediaSession.Token) sessionToken.mInner);
        }
        return style;
    }

    public static void setSessionToken(Notification.MediaStyle mediaStyle, MediaSession.Token token) {
        mediaStyle.setMediaSession(token);
    }

    public static void setStyleOnBuilder(Notification.Builder builder, Notification.MediaStyle mediaStyle) {
        builder.setStyle(mediaStyle);
    }

    public static void setCompactActions(Notification.MediaStyle mediaStyle, int... actions) {
        mediaStyle.setShowActionsInCompactView(actions);
    }
}
