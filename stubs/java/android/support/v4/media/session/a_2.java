// Stand-in for AndroidX media's IMediaControllerCallback (served only as an AAR), under the
// generated name the app uses: a controller's callback kept in the session's RemoteCallbackList.
package android.support.v4.media.session;

import android.os.IInterface;
import android.os.RemoteException;

public interface a_2 extends IInterface {
    /** onPlaybackStateChanged */
    void T(PlaybackStateCompat state) throws RemoteException;
}
