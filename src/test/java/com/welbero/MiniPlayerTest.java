/*
 * Checks the mini player on the main screen. It stays hidden until a song plays. It then shows the
 * song and its progress, with a play or pause icon that follows the service. Next moves to the
 * following row, and a tap opens PlayerActivity.
 */
package com.welbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import com.welbero.play.PlaybackService;
import java.time.Duration;
import org.junit.Test;

/** The mini player on the main screen. */
public class MiniPlayerTest extends DeviceTest {

    private static int icon(MainActivity main) {
        // The icon is compared by the resource id its drawable was created from.
        return shadowOf(main.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void hiddenWithoutSong_showsSongAndProgress_iconFollowsState_nextSkips_tapOpensPlayer() throws Exception {
        MainActivity main = launchMain();
        assertEquals(View.GONE, main.miniPlayerView.getVisibility());

        // Row 1 of the title-sorted list is Copper Sky; the click asks for the service, which is
        // then run from the recorded start request.
        MainScreenTest.rows(main.recyclerView).get(1).performClick();
        PlaybackService service = MainScreenTest.startRequestedService(app);
        // Ten seconds of main-looper time lets playback and the progress updates run, so progress
        // lands between 9,000 and 10,000 ms of the 231,000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, main.miniPlayerView.getVisibility());
        assertEquals("Copper Sky", main.songTitleView.getText().toString());
        assertEquals("Marlow Reed", main.artistView.getText().toString());
        assertEquals(231_000, main.progressBar.getMax());
        assertTrue(main.progressBar.getProgress() >= 9_000 && main.progressBar.getProgress() <= 10_000);
        assertEquals(R.drawable.ic_pause, icon(main));

        main.playPauseButton.performClick();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play, icon(main));
        // Next takes the following row, Harbor Lights, and playback resumes, so the pause icon
        // comes back.
        main.findViewById(R.id.mini_btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Harbor Lights", main.songTitleView.getText().toString());
        assertEquals(R.drawable.ic_pause, icon(main));

        main.miniPlayerView.performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
