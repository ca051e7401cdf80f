// Stand-in for AndroidX media's PlaybackStateCompat (served only as an AAR): the compat state the
// framework PlaybackState is built from.
package android.support.v4.media.session;

import android.media.session.PlaybackState;
import android.os.Bundle;

import java.util.List;

/**
 * Only the fields and the constructor are kept; AndroidX's Builder and getters are absent,
 * including the one that fills mStateFwk, so here that field stays null unless set directly.
 */
public final class PlaybackStateCompat {
    public static final long ACTION_PAUSE = 2L;
    public static final long ACTION_PLAY = 4L;
    public static final long ACTION_SKIP_TO_PREVIOUS = 16L;
    public static final long ACTION_SKIP_TO_NEXT = 32L;
    public static final long ACTION_SEEK_TO = 256L;
    public static final long ACTION_PLAY_PAUSE = 512L;

    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;

    public final int mState;
    public final long mPosition;
    public final long mBufferedPosition;
    public final float mSpeed;
    public final long mActions;
    public final int mErrorCode;
    public final CharSequence mErrorMessage;
    public final long mUpdateTime;
    public final List<CustomAction> mCustomActions;
    public final long mActiveItemId;
    public final Bundle mExtras;
    /** The framework state, made on first use. */
    public PlaybackState mStateFwk;

    public PlaybackStateCompat(int state, long position, long bufferedPosition, float speed, long actions,
            int errorCode, CharSequence errorMessage, long updateTime, List<CustomAction> customActions,
            long activeItemId, Bundle extras) {
        mState = state;
        mPosition = position;
        mBufferedPosition = bufferedPosition;
        mSpeed = speed;
        mActions = actions;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
        mUpdateTime = updateTime;
        mCustomActions = customActions;
        mActiveItemId = activeItemId;
        mExtras = extras;
    }

    public static final class CustomAction {
        public String mAction;
        public CharSequence mName;
        public int mIcon;
        public Bundle mExtras;
        public PlaybackState.CustomAction mCustomActionFwk;
    }
}
