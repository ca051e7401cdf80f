// Stand-in for AndroidX media's MediaSessionCompat (served only as an AAR): wraps a framework
// MediaSession and routes its transport controls to the compat callback.
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.RemoteCallbackList;
import android.support.v4.media.MediaMetadataCompat;

import java.util.concurrent.atomic.AtomicReference;

public class MediaSessionCompat {
    public final MediaSessionImplApi21 mImpl;

    public MediaSessionCompat(Context context) {
        // The tag is fixed here; AndroidX's constructor takes the tag from the caller and throws
        // on an empty one.
        mImpl = new MediaSessionImplApi21(new MediaSession(context, "MediaSessionCompat"));
    }

    public void setActive(boolean active) {
        mImpl.mSessionFwk.setActive(active);
    }

    public static final class Token {
        /** The framework MediaSession.Token. */
        public final Object mInner;

        Token(Object inner) {
            mInner = inner;
        }
    }

    /** The session callback. */
    public abstract static class Callback {
        /**
         * Abstract here, so a subclass must implement all six; AndroidX gives them empty bodies.
         */
        public abstract void onPlay();

        public abstract void onPause();

        public abstract void onStop();

        public abstract void onSkipToNext();

        public abstract void onSkipToPrevious();

        public abstract void onSeekTo(long positionMs);
    }

    /** The binder that compat controllers talk to; it lets go of the session on release. */
    public static final class MediaSessionStub {
        public final AtomicReference<MediaSessionImplApi21> mSessionImpl;

        MediaSessionStub(MediaSessionImplApi21 impl) {
            mSessionImpl = new AtomicReference<>(impl);
        }
    }

    /** The session implementation over the framework session. */
    public static final class MediaSessionImplApi21 {
        public final MediaSession mSessionFwk;
        public final MediaSessionStub mStub;
        public final Token mToken;
        public final Object mLock = new Object();
        public final RemoteCallbackList<IMediaControllerCallback> mExtraControllerCallbacks = new RemoteCallbackList<>();
        public PlaybackStateCompat mPlaybackState;
        public MediaMetadataCompat mMetadata;

        MediaSessionImplApi21(MediaSession session) {
            mSessionFwk = session;
            mStub = new MediaSessionStub(this);
            mToken = new Token(session.getSessionToken());
        }

        /** The framework session's transport controls reach the compat callback. */
        public void setCallback(final Callback callback, Handler handler) {
            // Only these six calls are passed on; AndroidX's framework callback forwards many
            // more, such as fast forward and rewind.
            mSessionFwk.setCallback(callback == null ? null : new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    callback.onPlay();
                }

                @Override
                public void onPause() {
                    callback.onPause();
                }

                @Override
                public void onStop() {
                    callback.onStop();
                }

                @Override
                public void onSkipToNext() {
                    callback.onSkipToNext();
                }

                @Override
                public void onSkipToPrevious() {
                    callback.onSkipToPrevious();
                }

                @Override
                public void onSeekTo(long pos) {
                    callback.onSeekTo(pos);
                }
            }, handler);
        }
    }
}
