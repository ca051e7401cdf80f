/*
 * Drives the search screen through the main screen's search button and checks what it shows and
 * does: a delayed keyboard, case-insensitive matching over title, artist and album, the empty
 * view, clearing, going back, tapping a result to start playback, and long-pressing one to queue
 * it next. Every test opens search through openSearch, which keeps one launched main screen per
 * test instance. The result list is read through the row and text helpers shared with
 * MainScreenTest.
 */
package com.welbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.welbero.play.PlaybackService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import model.Song;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The search screen, opened from the main screen's search button. */
public class SearchScreenTest extends DeviceTest {

    /**
     * Launched lazily by openSearch and kept, so a second openSearch in the same test clicks the
     * same main screen instead of launching another.
     */
    private MainActivity main;

    /**
     * Returns the SearchActivity that the click asked the main screen to start, as obtained by the
     * inherited started helper.
     */
    private SearchActivity openSearch() throws Exception {
        if (main == null) main = launchMain();
        main.findViewById(R.id.btn_search).performClick();
        return started(main, SearchActivity.class);
    }

    /** The result rows of the screen's list. */
    private static List<View> rows(SearchActivity search) {
        return MainScreenTest.rows(search.findViewById(R.id.songList));
    }

    /**
     * Reads the tvTitle text of every row in list order, so the list assertions check ordering as
     * well as content.
     */
    private static List<String> titles(SearchActivity search) {
        return MainScreenTest.texts(search.findViewById(R.id.songList), R.id.tvTitle);
    }

    @Test
    public void keyboardOnOpen_searchByTitleArtistAlbum_emptyView_clearAndBack() throws Exception {
        SearchActivity search = openSearch();
        InputMethodManager imm = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard comes up after a delay. At 150 ms it must still be hidden; 50 ms later, 200
        // ms in all, the input has focus and the keyboard is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(search.searchInput.hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Title, artist and album, ignoring case; the 9.5 s intro, the copy and the row without a path are not in the library.
        search.searchInput.setText("pAPer");
        assertEquals(Arrays.asList("Paper Boats"), titles(search));
        search.searchInput.setText("MARLOW");
        assertEquals(Arrays.asList("Blue Hour", "Copper Sky", "Harbor Lights"), titles(search));
        // Leading and trailing spaces are ignored and the album name matches four songs. While
        // there are results, the empty view stays hidden.
        search.searchInput.setText(" greatest hits ");
        assertEquals(Arrays.asList("Night Bus", "Paper Boats", "山海之间", "星河小调"), titles(search));
        assertEquals(View.GONE, search.emptyView.getVisibility());

        // A query that matches nothing leaves no rows and shows the empty view.
        search.searchInput.setText("zzz");
        assertEquals(0, rows(search).size());
        assertEquals(View.VISIBLE, search.emptyView.getVisibility());

        // Clear empties the input. An empty query shows neither rows nor the empty view, so it is
        // not treated as a miss.
        search.findViewById(R.id.btnClear).performClick();
        assertEquals("", search.searchInput.getText().toString());
        assertEquals(0, rows(search).size());
        assertEquals(View.GONE, search.emptyView.getVisibility());

        search.findViewById(R.id.backButton).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void tapPlaysResultsFromRowOpensPlayerAndCloses_longPressQueuesNext() throws Exception {
        SearchActivity search = openSearch();
        search.searchInput.setText("marlow");
        // Taps the second of the three results, Copper Sky.
        rows(search).get(1).performClick();

        // Not yet running, the service is started with the results' ids and the tapped row.
        PlaybackService service = MainScreenTest.startRequestedService(app);
        // The whole result list becomes the queue in displayed order, and playback starts at the
        // tapped row rather than the first.
        assertEquals(Arrays.asList("Blue Hour", "Copper Sky", "Harbor Lights"), titlesOf(service.queue()));
        assertEquals("Copper Sky", service.currentSong().getTitle());
        // Search hands off to the player screen and finishes itself.
        assertEquals(PlayerActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertTrue(search.isFinishing());

        // The second search reuses the kept main screen, and the service started above is the one
        // the long press queues into.
        SearchActivity again = openSearch();
        again.searchInput.setText("林一舟");
        // performLongClick returns true only when a listener consumed it. The long press toasts
        // and inserts the song right after the current one, Copper Sky, without closing search.
        assertTrue(rows(again).get(1).performLongClick());
        assertEquals("已加入下一首", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Blue Hour", "Copper Sky", "雨巷旧梦", "Harbor Lights"), titlesOf(service.queue()));
        assertFalse(again.isFinishing());
    }

    /**
     * Maps songs to titles in the same order, for comparing against queue contents.
     */
    private static List<String> titlesOf(List<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song song : songs) out.add(song.getTitle());
        return out;
    }
}
