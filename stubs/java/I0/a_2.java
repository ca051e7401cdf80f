// Stand-in for AndroidX core's API-level helpers for notification channels and audio focus (served
// only as an AAR), under the generated name the app uses.
package I0;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public class a_2 {
    /** The playback channel. */
    public static NotificationChannel c() {
        return new NotificationChannel("black_music_playback", "音乐播放", NotificationManager.IMPORTANCE_LOW);
    }

    public static void k(NotificationChannel channel) {
        channel.setDescription("播放控制");
    }

    public static void t(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void u(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    /** A request for lasting focus. */
    public static AudioFocusRequest.Builder d() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    /** The app lowers its own volume when asked to duck, so it asks to be told instead. */
    public static AudioFocusRequest.Builder e(AudioFocusRequest.Builder builder) {
        return builder.setWillPauseWhenDucked(true);
    }

    public static int o(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request);
    }
}
