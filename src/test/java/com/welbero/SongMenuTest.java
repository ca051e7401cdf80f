/*
 * Covers the per-song menus on the main list and inside a collection, the playlist picker and
 * create dialog, favourites, and how LibraryStore persists its state. Tests open a menu by long
 * press or the row's more button and pick entries by label through choose. They then check toasts,
 * the playback service queue and the store. Building a second LibraryStore on the same app rereads
 * what was saved. The two menus differ in entry order and labels, and only the main menu's picker
 * shows counts and a create entry.
 */
package com.welbero;

import static com.welbero.MainScreenTest.dialog;
import static com.welbero.MainScreenTest.ids;
import static com.welbero.MainScreenTest.openCard;
import static com.welbero.MainScreenTest.rows;
import static com.welbero.MainScreenTest.idle;
import static com.welbero.MainScreenTest.tab;
import static com.welbero.MainScreenTest.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import collection.LibraryStore;
import com.welbero.play.PlaybackService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The song menus, the playlist picker and create dialog, favourites, and the stored state. */
public class SongMenuTest extends DeviceTest {

    /**
     * Info lines shared by both menus. The main menu puts a play-count line between this and
     * HARBOR_PATH; the collection menu does not.
     */
    static final String HARBOR_INFO = "歌手：Marlow Reed\n专辑：Low Tide\n时长：3:18\n大小：7.6 MB\n";
    static final String HARBOR_PATH = "路径：/storage/emulated/0/Music/Marlow Reed/Harbor Lights.mp3";

    @Test
    public void mainSongMenuQueuesFavouritesAddsToPlaylistOnceAndShowsInfo() throws Exception {
        LibraryStore store = LibraryStore.getInstance();
        store.createPlaylist("夜跑");
        // Built and created here so the test holds the service whose queue play-next fills.
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        MainActivity main = launchMain();
        // Third row of the main list, which is track id 103 in this data.
        View harbor = rows(main.recyclerView).get(2);

        harbor.performLongClick();
        assertEquals("Harbor Lights", shadowOf(dialog()).getTitle().toString());
        assertEquals(asList("下一首播放", "添加到歌单", "收藏", "查看歌曲信息"), asList(shadowOf(dialog()).getItems()));
        // Favouriting is saved at once: a fresh store reading the prefs already sees 103.
        choose("收藏");
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        assertTrue(new LibraryStore(app).isFavorite(103));

        // The more button opens the same menu; its favourite entry follows the new state.
        View more = harbor.findViewById(R.id.ivMore);
        more.performClick();
        // Index 2 is the favourite entry, whose label now offers to remove the favourite.
        assertEquals("取消收藏", shadowOf(dialog()).getItems()[2].toString());
        choose("下一首播放");
        assertEquals("已加入下一首", ShadowToast.getTextOfLatestToast());
        assertEquals(asList(103L), ids(service.queue()));

        // Adds the same track twice. The picker shows the count before each add, 0 then 1, and
        // both adds toast success. Yet the playlist ends with 103 only once, so a duplicate add is
        // dropped without any message.
        for (String entry : asList("夜跑（0 首）", "夜跑（1 首）")) {
            more.performClick();
            choose("添加到歌单");
            assertEquals(asList(entry, "＋ 新建歌单…"), asList(shadowOf(dialog()).getItems()));
            choose(entry);
            assertEquals("已添加到「夜跑」", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(asList(103L), store.findPlaylist("夜跑").trackIds);
        more.performClick();
        choose("添加到歌单");
        // The picker's last entry opens the create dialog instead of adding to a playlist.
        choose("＋ 新建歌单…");
        assertEquals("新建歌单", shadowOf(dialog()).getTitle().toString());

        // Playing it next played it once.
        more.performClick();
        choose("查看歌曲信息");
        assertEquals("歌曲信息", shadowOf(dialog()).getTitle().toString());
        // The message is the info lines, then the play-count line, then the path, with no trailing
        // newline.
        assertEquals(HARBOR_INFO + "播放次数：1\n" + HARBOR_PATH, shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void createPlaylistStoresTrimmedNameRefusesSameNameAnyCaseAndIgnoresBlank() throws Exception {
        MainActivity main = launchMain();
        tab(main, 3);
        // The name is stored trimmed. Its card sits after the two built-in cards and before the
        // create card.
        create(main, "  Night Run ");
        assertEquals("歌单已创建", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("我的收藏", "最近播放", "Night Run", "新建歌单"), texts(main.recyclerView, R.id.tvArtistName));

        // A name that differs only in case is refused.
        create(main, "night run");
        assertEquals("歌单已存在", ShadowToast.getTextOfLatestToast());
        // Blank input shows no toast at all and creates nothing, leaving just the one playlist.
        int toasts = ShadowToast.shownToastCount();
        create(main, "   ");
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, LibraryStore.getInstance().getPlaylists().size());
    }

    @Test
    public void collectionSongMenuQueuesFavouritesAddsToPlaylistAndShowsInfo() throws Exception {
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        MainActivity main = launchMain();
        tab(main, 1);
        // Opens the second card on tab 1. Its third song is track 103, the same song as on the
        // main list.
        CollectionActivity marlow = openCard(main, 1);
        View harbor = rows(marlow.findViewById(R.id.songList)).get(2);
        LibraryStore store = LibraryStore.getInstance();

        harbor.performLongClick();
        assertEquals("Harbor Lights", shadowOf(dialog()).getTitle().toString());
        assertEquals(asList("下一首播放", "收藏", "添加到歌单", "歌曲信息"), asList(shadowOf(dialog()).getItems()));
        // With no user playlists, this menu only toasts and points back to the home screen.
        choose("添加到歌单");
        assertEquals("还没有自建歌单，先去首页创建一个", ShadowToast.getTextOfLatestToast());

        store.createPlaylist("夜跑");
        harbor.performLongClick();
        choose("添加到歌单");
        // This picker lists bare names, with no counts and no create entry.
        assertEquals(asList("夜跑"), asList(shadowOf(dialog()).getItems()));
        choose("夜跑");
        assertEquals("已添加到「夜跑」", ShadowToast.getTextOfLatestToast());
        assertEquals(asList(103L), store.findPlaylist("夜跑").trackIds);

        harbor.performLongClick();
        choose("收藏");
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        assertTrue(store.isFavorite(103));

        harbor.performLongClick();
        choose("下一首播放");
        assertEquals("已加入下一首", ShadowToast.getTextOfLatestToast());
        assertEquals(asList(103L), ids(service.queue()));

        harbor.performLongClick();
        choose("歌曲信息");
        // Unlike the main menu, this info has no play-count line.
        assertEquals(HARBOR_INFO + HARBOR_PATH, shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void storedStateSurvivesRestartAndACorruptSectionEmptiesOnlyItself() {
        LibraryStore store = LibraryStore.getInstance();
        store.toggleFavorite(101);
        store.createPlaylist("夜跑");
        store.addToPlaylist("夜跑", 104);
        // A new playlist is made under the trimmed name, and the track goes into it.
        store.addToPlaylist(" 晨跑 ", 106);
        // The two plays of 105 are counted separately, giving 2 after the restart.
        store.recordPlay(105);
        store.recordPlay(105);

        LibraryStore restarted = new LibraryStore(app);
        assertTrue(restarted.isFavorite(101));
        assertEquals(asList(104L), restarted.findPlaylist("夜跑").trackIds);
        assertEquals(asList(106L), restarted.findPlaylist("晨跑").trackIds);
        assertEquals(2, restarted.getPlayCount(105));

        // Writes cut-off JSON under the playlists key only. A store built afterwards drops the
        // playlists but still reads favourites and play counts, so each section is parsed on its
        // own.
        store.prefs.edit().putString("playlists", "[{\"name\":").commit();
        LibraryStore broken = new LibraryStore(app);
        assertTrue(broken.getPlaylists().isEmpty());
        assertTrue(broken.isFavorite(101));
        assertEquals(2, broken.getPlayCount(105));
    }

    /** Clicks the entry with this label in the latest dialog's list. */
    static void choose(String label) {
        ShadowAlertDialog shown = shadowOf(dialog());
        // Matching is by exact label. A missing label fails with the label as the message, instead
        // of clicking index -1.
        int index = asList(shown.getItems()).indexOf(label);
        assertTrue(label, index >= 0);
        shown.clickOnItem(index);
        // Runs the work the item click posted, so toasts and store changes are visible to the
        // caller.
        idle();
    }

    /** Opens the create dialog from the "新建歌单" card, types the name and presses "创建". */
    static void create(MainActivity main, String name) {
        // The create card is the last adapter item, so its row index is getItemCount() - 1.
        rows(main.recyclerView).get(main.categoryAdapter.getItemCount() - 1).performClick();
        AlertDialog create = dialog();
        ((EditText) shadowOf(create).getView()).setText(name);
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
