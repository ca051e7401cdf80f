// Stand-in for AndroidX media's IMediaControllerCallback (served only as an AAR): a controller's
// callback kept in the session's RemoteCallbackList.
package android.support.v4.media.session;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Only one callback is declared; AndroidX's interface declares many.
 */
public interface IMediaControllerCallback extends IInterface {
    void onPlaybackStateChanged(PlaybackStateCompat state) throws RemoteException;
}
