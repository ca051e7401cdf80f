// Stand-in for AndroidX media's PlaybackStateCompat (served only as an AAR): the compat state and
// the static helpers that build the framework PlaybackState from it.
package android.support.v4.media.session;

import android.media.session.PlaybackState;
import android.os.Bundle;

import java.util.List;

public final class PlaybackStateCompat {
    public static final long ACTION_PAUSE = 2L;
    public static final long ACTION_PLAY = 4L;
    public static final long ACTION_SKIP_TO_PREVIOUS = 16L;
    public static final long ACTION_SKIP_TO_NEXT = 32L;
    public static final long ACTION_SEEK_TO = 256L;
    public static final long ACTION_PLAY_PAUSE = 512L;

    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;

    public final int a;
    public final long b;
    public final long c;
    public final float d;
    public final long e;
    public final int f;
    public final CharSequence g;
    public final long h;
    public final List<CustomAction> i;
    public final long j;
    public final Bundle k;
    /** The framework state, made on first use. */
    public PlaybackState l;

    public PlaybackStateCompat(int state, long position, long bufferedPosition, float speed, long actions,
            int errorCode, CharSequence errorMessage, long updateTime, List<CustomAction> customActions,
            long activeItemId, Bundle extras) {
        a = state;
        b = position;
        c = bufferedPosition;
        d = speed;
        e = actions;
        f = errorCode;
        g = errorMessage;
        h = updateTime;
        i = customActions;
        j = activeItemId;
        k = extras;
    }

    public static final class CustomAction {
        public String a;
        public CharSequence b;
        public int c;
        public Bundle d;
        public PlaybackState.CustomAction e;
    }

    /** Framework PlaybackState builder calls (API 21). */
    public static final class b_2 {
        public static void a(PlaybackState.Builder builder, PlaybackState.CustomAction action) {
            builder.addCustomAction(action);
        }

        public static PlaybackState.CustomAction b(PlaybackState.CustomAction.Builder builder) {
            return builder.build();
        }

        public static PlaybackState c(PlaybackState.Builder builder) {
            return builder.build();
        }

        public static PlaybackState.Builder d() {
            return new PlaybackState.Builder();
        }

        public static PlaybackState.CustomAction.Builder e(String action, CharSequence name, int icon) {
            return new PlaybackState.CustomAction.Builder(action, name, icon);
        }

        public static void s(PlaybackState.Builder builder, long actions) {
            builder.setActions(actions);
        }

        public static void t(PlaybackState.Builder builder, long activeItemId) {
            builder.setActiveQueueItemId(activeItemId);
        }

        public static void u(PlaybackState.Builder builder, long bufferedPosition) {
            builder.setBufferedPosition(bufferedPosition);
        }

        public static void v(PlaybackState.Builder builder, CharSequence errorMessage) {
            builder.setErrorMessage(errorMessage);
        }

        public static void w(PlaybackState.CustomAction.Builder builder, Bundle extras) {
            builder.setExtras(extras);
        }

        public static void x(PlaybackState.Builder builder, int state, long position, float speed, long updateTime) {
            builder.setState(state, position, speed, updateTime);
        }
    }

    /** Framework PlaybackState builder calls (API 22). */
    public static final class c_2 {
        public static void b(PlaybackState.Builder builder, Bundle extras) {
            builder.setExtras(extras);
        }
    }
}
