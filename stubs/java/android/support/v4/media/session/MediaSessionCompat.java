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
    public final c_2 a;

    public MediaSessionCompat(Context context) {
        a = new c_2(new MediaSession(context, "MediaSessionCompat"));
    }

    /** setActive */
    public void c(boolean active) {
        a.a.setActive(active);
    }

    public static final class Token {
        /** The framework MediaSession.Token. */
        public final Object b;

        Token(Object inner) {
            b = inner;
        }
    }

    /** The session callback: play d, pause c, stop h, skip next f, skip previous g, seek e. */
    public abstract static class a_2 {
        public abstract void d();

        public abstract void c();

        public abstract void h();

        public abstract void f();

        public abstract void g();

        public abstract void e(long positionMs);
    }

    /** The binder that compat controllers talk to; it lets go of the session on release. */
    public static final class b_2 {
        public final AtomicReference<c_2> c;

        b_2(c_2 impl) {
            c = new AtomicReference<>(impl);
        }
    }

    /** The session implementation over the framework session. */
    public static final class c_2 {
        public final MediaSession a;
        public final b_2 b;
        public final Token c;
        public final Object d = new Object();
        public final RemoteCallbackList<android.support.v4.media.session.a_2> f = new RemoteCallbackList<>();
        public PlaybackStateCompat g;
        public MediaMetadataCompat h;

        c_2(MediaSession session) {
            a = session;
            b = new b_2(this);
            c = new Token(session.getSessionToken());
        }

        /** setCallback: the framework session's transport controls reach the compat callback. */
        public void g(final a_2 callback, Handler handler) {
            a.setCallback(callback == null ? null : new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    callback.d();
                }

                @Override
                public void onPause() {
                    callback.c();
                }

                @Override
                public void onStop() {
                    callback.h();
                }

                @Override
                public void onSkipToNext() {
                    callback.f();
                }

                @Override
                public void onSkipToPrevious() {
                    callback.g();
                }

                @Override
                public void onSeekTo(long pos) {
                    callback.e(pos);
                }
            }, handler);
        }
    }
}
