/*
 * Drives MainActivity on the DeviceTest device. Every check reads the bound RecyclerView rows
 * through the shared helpers at the end, which SongMenuTest also uses. Any step that starts a scan
 * is followed by settle(), so the result the scan thread posts is on screen before the asserts
 * run.
 */
package com.welbero;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.listener.DeferredUiTask;
import collection.LibraryStore;
import collection.MusicLibrary;
import com.welbero.play.PlaybackService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import model.Song;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Permission and scan, scan rules, sort, the group and playlist tabs, CollectionActivity, toolbar. */
public class MainScreenTest extends DeviceTest {

    /**
     * Titles of the default list in title order; tests that change the library or the sort compare
     * against this list or a copy of it.
     */
    static final List<String> BY_TITLE = asList("Blue Hour", "Copper Sky", "Harbor Lights", "Night Bus", "Paper Boats",
            "山海之间", "旧城夏天", "星河小调", "晚风信笺", "雨巷旧梦");

    @Test
    public void deniedReadRequests2001ThenPromptsForSettingsOrScansOnGrant() throws Exception {
        String audio = "android.permission.READ_MEDIA_AUDIO";
        // Only the audio permission is denied, yet the request with code 2001 still asks for both
        // audio and notifications.
        shadowOf(app).denyPermissions(audio);
        MainActivity main = launchMain();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(2001, request.requestCode);
        assertEquals(asList(audio, "android.permission.POST_NOTIFICATIONS"), asList(request.requestedPermissions));

        // Both results are -1 (denied), which puts the empty view in its needs-permission state;
        // its button opens this package's app-details settings.
        main.onRequestPermissionsResult(2001, request.requestedPermissions, new int[] {-1, -1});
        assertEquals("需要音乐权限", main.emptyTitleText.getText().toString());
        assertEquals("去授权", main.actionButton.getText().toString());
        main.actionButton.performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.welbero", details.getDataString());

        // Granted on the app-details screen, then back: the songs tab offers a rescan that lists the songs.
        shadowOf(app).grantPermissions(audio);
        // onPause and onResume are called by hand to mimic coming back from the settings screen,
        // now with audio granted.
        main.onPause();
        main.onResume();
        tab(main, 0);
        assertEquals("重新扫描", main.actionButton.getText().toString());
        main.actionButton.performClick();
        settle();
        assertEquals(BY_TITLE, texts(main.recyclerView, R.id.tvTitle));

        // Granting through the result callback starts a scan at once; the scanning text stays
        // until settle() applies the result.
        main.onRequestPermissionsResult(2001, request.requestedPermissions, new int[] {0, 0});
        assertEquals("正在扫描曲库…", main.emptyTitleText.getText().toString());
        settle();
        assertEquals(BY_TITLE, texts(main.recyclerView, R.id.tvTitle));
        assertEquals("10 首本地音乐 · 5 位歌手 · 6 张专辑", main.statusText.getText().toString());
        assertEquals(View.GONE, main.emptyView.getVisibility());
    }

    @Test
    public void emptyLibraryRescansWithForceAndMinDurationZeroKeepsTheShortTrack() throws Exception {
        // Every track of this device is shorter than the limit: the library comes out empty.
        LibraryStore.getInstance().prefs.edit().putInt("min_duration", Integer.MAX_VALUE).commit();
        MainActivity main = launchMain();
        assertEquals("没有找到音乐", main.emptyTitleText.getText().toString());
        assertEquals("0 首本地音乐 · 0 位歌手 · 0 张专辑", main.statusText.getText().toString());
        // The artist tab shows its own empty title for the same empty library.
        tab(main, 1);
        assertEquals("曲库还是空的", main.emptyTitleText.getText().toString());

        // The library is already loaded, so only a forced scan reads MediaStore again.
        LibraryStore.getInstance().prefs.edit().putInt("min_duration", 0).commit();
        assertEquals("重新扫描", main.actionButton.getText().toString());
        main.actionButton.performClick();
        settle();
        tab(main, 0);
        // The 9.5 s intro now passes; the not-music chime, the second row of a path and the pathless row stay out.
        List<String> expected = new ArrayList<>(BY_TITLE);
        // Inserted at index 3, after "Harbor Lights", which is where "Intro (Skit)" sorts by
        // title.
        expected.add(3, "Intro (Skit)");
        assertEquals(expected, texts(main.recyclerView, R.id.tvTitle));
        // The song count rises to 11 while artists and albums stay at 5 and 6, so the intro adds
        // no new artist or album.
        assertEquals("11 首本地音乐 · 5 位歌手 · 6 张专辑", main.statusText.getText().toString());
    }

    @Test
    public void sortDialogOrdersByArtistDurationAndDateAdded() throws Exception {
        MainActivity main = launchMain();
        assertEquals(BY_TITLE, texts(main.recyclerView, R.id.tvTitle));
        // Expected lists for dialog items 1, 2 and 3, which the test name gives as artist,
        // duration and date added; item 0 is the title order already checked.
        List<List<String>> orders = asList(
                asList("Night Bus", "Paper Boats", "Blue Hour", "Copper Sky", "Harbor Lights", "晚风信笺", "雨巷旧梦",
                        "山海之间", "星河小调", "旧城夏天"),
                asList("山海之间", "星河小调", "旧城夏天", "雨巷旧梦", "Copper Sky", "晚风信笺", "Night Bus", "Harbor Lights",
                        "Paper Boats", "Blue Hour"),
                asList("旧城夏天", "Paper Boats", "Night Bus", "山海之间", "星河小调", "Blue Hour", "Copper Sky", "Harbor Lights",
                        "雨巷旧梦", "晚风信笺"));
        for (int mode = 1; mode <= 3; mode++) {
            main.fabButton.performClick();
            // Each round opens a fresh dialog from the floating button and reads it through
            // getLatestAlertDialog.
            ShadowAlertDialog dialog = shadowOf(dialog());
            assertEquals("排序方式", dialog.getTitle().toString());
            dialog.clickOnItem(mode);
            assertEquals(orders.get(mode - 1), texts(main.recyclerView, R.id.tvTitle));
        }
    }

    @Test
    public void artistAlbumAndFolderTabsShowNamedSortedGroups() throws Exception {
        MainActivity main = launchMain();
        tab(main, 1);
        // Artist groups are in String order, Latin names first, and the counts line up with the
        // names by index.
        assertEquals(asList("Juniper Lane", "Marlow Reed", "林一舟", "苏晴", "陈默然"), texts(main.recyclerView, R.id.tvArtistName));
        assertEquals(asList("2 首歌曲", "3 首歌曲", "2 首歌曲", "2 首歌曲", "1 首歌曲"), texts(main.recyclerView, R.id.tvAlbumCount));
        // Marlow Reed's card shows the art of its first song, Blue Hour (album 13).
        assertEquals("13#200#", rows(main.recyclerView).get(1).findViewById(R.id.ivCover).getTag());

        tab(main, 2);
        // "Greatest Hits" appears twice because two artists each have an album of that name, so
        // albums are grouped by more than their name.
        assertEquals(asList("Blue Hour", "Greatest Hits", "Greatest Hits", "Low Tide", "南方来信", "旧城夏天"),
                texts(main.recyclerView, R.id.tvArtistName));
        assertEquals(asList("Marlow Reed · 1 首", "Juniper Lane · 2 首", "苏晴 · 2 首", "Marlow Reed · 2 首", "林一舟 · 2 首",
                "陈默然 · 1 首"), texts(main.recyclerView, R.id.tvAlbumCount));

        tab(main, 4);
        // Folders are named by their last path segment and sorted; the root "/" is shown as 根目录
        // and sorts last.
        assertEquals(asList("Download", "Juniper Lane", "Marlow Reed", "林一舟", "根目录"), texts(main.recyclerView, R.id.tvArtistName));
        assertEquals(asList("2 首 · /storage/emulated/0/Download", "2 首 · /storage/emulated/0/Music/Juniper Lane",
                "3 首 · /storage/emulated/0/Music/Marlow Reed", "2 首 · /storage/emulated/0/Music/林一舟", "1 首 · /"),
                texts(main.recyclerView, R.id.tvAlbumCount));
        // Card 4 is the root folder, whose only song is 旧城夏天.
        CollectionActivity root = openCard(main, 4);
        assertEquals("根目录", root.titleView.getText().toString());
        assertEquals(asList("旧城夏天"), texts(root.findViewById(R.id.songList), R.id.tvTitle));
    }

    @Test
    public void playlistsTabListsPinnedCardsAndHandlesEmptyAndNewCards() throws Exception {
        LibraryStore store = LibraryStore.getInstance();
        // Before launch: song 104 becomes a favourite, id 122 (matching no library row) goes into
        // recent, and an empty playlist is created.
        store.toggleFavorite(104);
        store.recent.add(122L); // played once, since gone from the library
        store.createPlaylist("空歌单");
        MainActivity main = launchMain();
        tab(main, 1);
        // Kept so a late cover result can be aimed at row 0, which is bound to this artist card
        // before it is reused for a playlist card.
        Song artistCover = (Song) ((MusicLibrary.SearchFilter) main.artistGroups.get(0)).songs.get(0);
        tab(main, 3);
        assertEquals(asList("我的收藏", "最近播放", "空歌单", "新建歌单"), texts(main.recyclerView, R.id.tvArtistName));
        // Row 0 was bound to an artist card first; that card's cover arriving late leaves the icon in place.
        ImageView first = rows(main.recyclerView).get(0).findViewById(R.id.ivCover);
        // The task carries the artist card's image key while the ImageView now shows a pinned
        // icon; the resource checks below show the icon stays.
        new DeferredUiTask(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), artistCover.albumId + "#200#", first).run();
        // The new-playlist card shows a hint in place of a count.
        assertEquals(asList("1 首歌曲", "1 首歌曲", "0 首歌曲", "把喜欢的歌整理成一张私藏唱片"), texts(main.recyclerView, R.id.tvAlbumCount));
        // Literal resource ids, each paired below with the entry name it must resolve to.
        int[] pinned = {2131165351, 2131165380, 2131165369, 2131165367};
        List<String> names = asList("ic_card_favorites", "ic_card_recent", "ic_card_playlist", "ic_card_new");
        for (int i = 0; i < 4; i++) {
            ImageView cover = rows(main.recyclerView).get(i).findViewById(R.id.ivCover);
            assertEquals(pinned[i], shadowOf(cover.getDrawable()).getCreatedFromResId());
            assertEquals(names.get(i), app.getResources().getResourceEntryName(pinned[i]));
        }

        // Row 2 is the empty playlist, which only shows a toast; row 3 opens the create-playlist
        // dialog.
        rows(main.recyclerView).get(2).performClick();
        assertEquals("这里还没有歌曲", ShadowToast.getTextOfLatestToast());
        rows(main.recyclerView).get(3).performClick();
        assertEquals("新建歌单", shadowOf(dialog()).getTitle().toString());

        // The recent card's only song is gone: the collection shows its empty view and plays nothing.
        CollectionActivity recent = openCard(main, 1);
        assertEquals("0 首歌曲", recent.subtitleView.getText().toString());
        assertEquals(View.VISIBLE, recent.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, recent.findViewById(R.id.songList).getVisibility());
        recent.findViewById(R.id.btnPlayAll).performClick();
        assertEquals("这里还没有歌曲", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collectionPlaysAllShufflesPlaysARowAndGoesBack() throws Exception {
        MainActivity main = launchMain();
        tab(main, 1);
        CollectionActivity marlow = openCard(main, 1);
        assertEquals("Marlow Reed", marlow.titleView.getText().toString());
        assertEquals("3 首歌曲", marlow.subtitleView.getText().toString());
        assertEquals("13#240#", marlow.coverView.getTag());
        RecyclerView list = marlow.findViewById(R.id.songList);
        assertEquals(asList("Blue Hour", "Copper Sky", "Harbor Lights"), texts(list, R.id.tvTitle));

        // No service runs yet: play all asks Android to start it with the song ids.
        marlow.findViewById(R.id.btnPlayAll).performClick();
        PlaybackService service = startRequestedService(app);
        // The queue follows the list order: 105, 104 and 103 for Blue Hour, Copper Sky and Harbor
        // Lights, starting at the first.
        assertEquals(asList(105L, 104L, 103L), ids(service.queue()));
        assertEquals(105L, service.currentSong().songId);
        assertEquals(PlayerActivity.class.getName(), shadowOf(marlow).getNextStartedActivity().getComponent().getClassName());

        marlow.findViewById(R.id.btnShuffle).performClick();
        // After shuffle the service mode reads 3, the queue holds the same three ids in any order,
        // and playback starts from its first entry.
        assertEquals(3, service.mode());
        assertEquals(new HashSet<>(asList(105L, 104L, 103L)), new HashSet<>(ids(service.queue())));
        assertSame(service.queue().get(0), service.currentSong());
        assertEquals(PlayerActivity.class.getName(), shadowOf(marlow).getNextStartedActivity().getComponent().getClassName());

        // Tapping row 2 after the shuffle restores the list order and plays 103, so a row tap
        // replaces the queue with the list.
        rows(list).get(2).performClick();
        assertEquals(asList(105L, 104L, 103L), ids(service.queue()));
        assertEquals(103L, service.currentSong().songId);

        marlow.findViewById(R.id.backButton).performClick();
        assertTrue(marlow.isFinishing());
    }

    @Test
    public void toolbarOpensSearchFavouritesAndSettings() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.btn_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_theme).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.btn_sort).performClick();
        assertEquals("还没有收藏的歌曲", ShadowToast.getTextOfLatestToast());
        LibraryStore.getInstance().toggleFavorite(110);
        main.findViewById(R.id.btn_sort).performClick();
        CollectionActivity favourites = started(main, CollectionActivity.class);
        assertEquals("我的收藏", favourites.titleView.getText().toString());
        assertEquals(asList("旧城夏天"), texts(favourites.findViewById(R.id.songList), R.id.tvTitle));
    }

    // ---- shared with SongMenuTest ----

    static void settle() throws InterruptedException {
        // Scans are joined before idling so the results they post are already queued when the
        // looper runs.
        joinScans();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tab(MainActivity main, int index) {
        main.tabContainer.getChildAt(index).performClick();
    }

    static List<View> rows(RecyclerView list) {
        // Rows are the children of the list's first child, not of the list itself; only laid-out
        // views appear, not every adapter item.
        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) out.add(rows.getChildAt(i));
        return out;
    }

    static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // Every row must hold a TextView with that id, or this throws.
        for (View row : rows(list)) out.add(((TextView) row.findViewById(id)).getText().toString());
        return out;
    }

    static AlertDialog dialog() {
        // This is the latest dialog shown anywhere, so call it right after the click that opens
        // one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the card at position and starts the CollectionActivity it asked for. */
    static CollectionActivity openCard(MainActivity main, int position) {
        rows(main.recyclerView).get(position).performClick();
        return started(main, CollectionActivity.class);
    }

    /** Runs the service start the app asked Android for. */
    static PlaybackService startRequestedService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand passes no flags and start id 1, running the service as it would run for
        // that request.
        return Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1).get();
    }

    static List<Long> ids(List<Song> songs) {
        List<Long> out = new ArrayList<>();
        for (Song song : songs) out.add(song.songId);
        return out;
    }
}
