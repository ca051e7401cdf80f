/*
 * Drives PlayerActivity against a PlaybackService that the test builds directly. open() creates
 * the service, queues songs through PlaybackService.play, sets up the activity and waits for its
 * cover and lyrics threads. Songs are built by hand with a fixed size rather than read from the
 * table. Time moves only through idleFor on the main looper, with the choreographer paused, so
 * position, ticker and lyric checks follow the simulated clock.
 */
package com.welbero;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.ImageLoader;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import app.listener.ArtworkLyricTask;
import collection.LibraryStore;
import com.welbero.play.PlaybackService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import lyric.LyricParser;
import model.Song;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** The player screen over a queue playing in the running service. */
public class PlayerScreenTest extends DeviceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private PlaybackService service;

    /**
     * Builds a Song with every field the player shows. The size is fixed at 8,600,000 bytes, which
     * the info dialog shows as 8.2 MB (8,600,000 / 1,048,576 ≈ 8.2).
     */
    private static Song song(long id, String title, String artist, String album, long albumId, long duration, String path) {
        Song s = new Song();
        s.songId = id; s.title = title; s.artist = artist; s.album = album; s.albumId = albumId; s.duration = duration; s.path = path;
        s.size = 8600000;
        return s;
    }

    /**
     * Album id 11 is part of the cache key "11#640#" that the first test seeds for WIND's art.
     */
    private static final Song WIND = song(101, "晚风信笺", "林一舟", "南方来信", 11, 215000, "/storage/emulated/0/Music/林一舟/晚风信笺.mp3");
    private static final Song HARBOR = song(103, "Harbor Lights", "Marlow Reed", "Low Tide", 12, 198000, "/storage/emulated/0/Music/Marlow Reed/Harbor Lights.mp3");

    /** Starts the service, plays songs from the first one, then opens the player as the app does. */
    private PlayerActivity open(Song... songs) throws Exception {
        // Frames run only as the clock moves, so the endless disc animation cannot push the clock on.
        ShadowChoreographer.setPaused(true);
        // Created without a start Intent; play() then gives it the queue, and idling runs the
        // posted work before the activity is built.
        service = Robolectric.buildService(PlaybackService.class).create().get();
        // With no songs the service has nothing current, which equalizerNeedsAPlayer relies on.
        if (songs.length > 0) PlaybackService.play(app, asList(songs), 0);
        shadowOf(Looper.getMainLooper()).idle();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // This is the class's own settle(), which waits on the cover and lyrics threads, not
        // MainScreenTest.settle().
        settle();
        return player;
    }

    /** Waits for the cover and lyrics threads, then runs what they posted (after the next frame). */
    private static void settle() throws InterruptedException {
        // Threads are joined by name with a 10 s cap; one that has already ended returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("cover-blur".equals(t.getName()) || "lyrics".equals(t.getName())) t.join(10_000);
        }
        // 20 ms of clock lets a frame pass, and the results the threads posted for after it then
        // run.
        play(20);
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog click(PlayerActivity player, int id) {
        player.findViewById(id).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTheSongTicksAndSpinsTheDiscWithPlayback() throws Exception {
        Bitmap art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Seeded under WIND's key, so the loader finds art for a song whose file is never read.
        ImageLoader.cache.put("11#640#", art);
        PlayerActivity player = open(WIND, HARBOR);

        assertEquals(asList("晚风信笺", "林一舟", "南方来信", "3:35"),
                asList(text(player.titleView), text(player.artistView), text(player.albumView), text(player.durationText)));
        assertSame(art, ((BitmapDrawable) player.discImage.getDrawable()).getBitmap());
        // The background is a small blurred copy of the cover.
        assertEquals(48, ((BitmapDrawable) player.coverImage.getDrawable()).getBitmap().getWidth());
        assertEquals(R.drawable.ic_pause_circle, icon(player.playPauseButton));

        // Six seconds move both the shadow player and the ticker: 6000 ms shows as 0:06, and the
        // slider equals the service position.
        play(6000);
        assertEquals("0:06", text(player.positionText));
        assertEquals(service.position(), (int) player.seekBar.getValue());
        // The slider's maximum is the song duration, 215,000 ms, which is shown as 3:35.
        assertEquals(215000, player.seekBar.getMax());
        assertTrue(player.rotationAnimator.isStarted() && !player.rotationAnimator.isPaused());

        player.playPauseButton.performClick();
        // While paused, three more seconds leave the position at 0:06, and the disc animator is
        // paused rather than ended.
        play(3000);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play_circle, icon(player.playPauseButton));
        assertTrue(player.rotationAnimator.isPaused());
        assertEquals("0:06", text(player.positionText));

        // Next goes through the service; its song callback refreshes the details.
        player.nextButton.performClick();
        settle();
        assertEquals(asList("Harbor Lights", "Marlow Reed", "Low Tide", "3:18"),
                asList(text(player.titleView), text(player.artistView), text(player.albumView), text(player.durationText)));
        assertEquals(103, player.currentSongId);
        // The next song starts playing, so the icon goes back to pause.
        assertEquals(R.drawable.ic_pause_circle, icon(player.playPauseButton));
    }

    @Test
    public void draggingTheSliderShowsTheTimeAndSeeksOnRelease() throws Exception {
        PlayerActivity player = open(WIND);
        play(1000);
        View bar = player.seekBar;
        long t = SystemClock.uptimeMillis();
        // A touch at the bar's horizontal middle; the dragged value should land near half of
        // 215,000, and is checked loosely between 90,000 and 125,000.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        assertTrue(player.seeking);
        int dragged = (int) player.seekBar.getValue();
        assertTrue(dragged > 90000 && dragged < 125000);
        // During the drag the position text shows the dragged value, not the playing position.
        assertEquals(util.TimeFormat.formatDuration(dragged), text(player.positionText));

        // The ticker leaves the slider alone while the finger is down.
        play(300);
        assertEquals(dragged, (int) player.seekBar.getValue());

        // An up event 400 ms after the down, at the same point, ends the drag; after 100 ms of
        // play the service position is within 100 ms of the dragged value.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        assertFalse(player.seeking);
        play(100);
        assertEquals(dragged, service.position(), 100);
    }

    @Test
    public void controlsSwitchViewsModeFavouriteQueueTrackAndClose() throws Exception {
        PlayerActivity player = open(WIND, HARBOR);
        // Lyrics and disc share the cover area: showing the lyrics hides the disc, and a tap on
        // the cover container switches back.
        View disc = player.findViewById(R.id.discFrame);

        click(player, R.id.btnLyrics);
        assertEquals(asList(View.VISIBLE, View.GONE), asList(player.lyricsView.getVisibility(), disc.getVisibility()));
        player.coverContainer.performClick();
        assertEquals(asList(View.GONE, View.VISIBLE), asList(player.lyricsView.getVisibility(), disc.getVisibility()));

        // One click moves the mode to MODE_LOOP_ONE from the service's starting mode.
        player.modeButton.performClick();
        assertEquals(PlaybackService.MODE_LOOP_ONE, service.mode());
        assertEquals(R.drawable.ic_repeat_one, icon(player.modeButton));

        // Two clicks toggle song 101's favourite on and then off, and the heart icon follows each
        // time.
        player.favoriteButton.performClick();
        assertTrue(LibraryStore.getInstance().isFavorite(101));
        assertEquals(R.drawable.ic_heart_fill, icon(player.favoriteButton));
        player.favoriteButton.performClick();
        assertFalse(LibraryStore.getInstance().isFavorite(101));
        assertEquals(R.drawable.ic_heart_hollow, icon(player.favoriteButton));

        // The queue dialog lists titles in queue order; picking item 1 jumps to Harbor Lights.
        AlertDialog queue = click(player, R.id.btnQueue);
        assertEquals(asList("晚风信笺", "Harbor Lights"), asList(shadowOf(queue).getItems()));
        shadowOf(queue).clickOnItem(1);
        settle();
        assertEquals("Harbor Lights", text(player.titleView));

        // Previous from the second song returns to the first.
        click(player, R.id.btnPrevious);
        settle();
        assertEquals("晚风信笺", text(player.titleView));

        click(player, R.id.btnBack);
        assertTrue(player.isFinishing());
    }

    @Test
    public void lyricsFromTheLrcBesideTheSongFollowPlayback() throws Exception {
        File dir = tmp.newFolder("music");
        // The file exercises the parser rules. A [ti:] tag makes no line, and one text with two
        // stamps gives two lines. Stamps with one, two or three fraction digits give 1500, 5000,
        // 10250 and 20500 ms. A CRLF ending is trimmed, a line without a stamp is dropped, and the
        // lines come out sorted by time.
        Files.write(new File(dir, "雨巷旧梦.lrc").toPath(), ("[ti:雨巷旧梦]\n"
                + "[00:05.00][00:20.50]撑着油纸伞\n"
                + "[00:01.5]独自\r\n"
                + "没有时间的一行\n"
                + "[00:10.250]彷徨在悠长\n").getBytes(StandardCharsets.UTF_8));
        // The .lrc is found beside the song path by the same base name.
        Song rain = song(102, "雨巷旧梦", "林一舟", "南方来信", 11, 242000, new File(dir, "雨巷旧梦.mp3").getPath());
        PlayerActivity player = open(rain, HARBOR);

        List<String> lines = new ArrayList<>();
        for (LyricParser.LyricLine line : player.lyricsView.lines) lines.add(line.time + " " + line.text);
        assertEquals(asList("1500 独自", "5000 撑着油纸伞", "10250 彷徨在悠长", "20500 撑着油纸伞"), lines);
        // No line is current yet, since the first stamp is at 1500 ms.
        assertEquals(-1, player.lyricsView.currentLine);
        // Before the first timestamp the opening lines stack down from the centre row, one row apart.
        List<Float> rows = new ArrayList<>();
        // A 400 by 800 layout puts the centre row at y 400, with the following rows sp(38) apart.
        player.lyricsView.layout(0, 0, 400, 800);
        // This Canvas records only the y of each drawText call, so only text rows are collected.
        player.lyricsView.onDraw(new Canvas() {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                rows.add(y);
            }
        });
        float row = player.lyricsView.sp(38);
        assertEquals(asList(400f, 400f + row, 400f + 2 * row), rows);

        play(6000);
        // At 6000 ms the lines at 1500 and 5000 have passed, so index 1, the 5000 ms line, is
        // current.
        assertEquals(1, player.lyricsView.currentLine);

        // A song without a .lrc shows the empty text; a late result for the old song is dropped.
        player.nextButton.performClick();
        settle();
        assertTrue(player.lyricsView.lines.isEmpty());
        // A task for the previous song, run by hand after the switch, must not bring back its
        // lyrics.
        new ArtworkLyricTask(player, rain, 1).run();
        settle();
        assertTrue(player.lyricsView.lines.isEmpty());
    }

    @Test
    public void dialogsSetSleepTimerSpeedAndShowSongInfo() throws Exception {
        PlayerActivity player = open(WIND);

        AlertDialog sleep = click(player, R.id.btnSleep);
        // There are six choices; item 1 sets 30 minutes, and the time left just afterwards is over
        // 29 minutes.
        assertEquals(6, shadowOf(sleep).getItems().length);
        shadowOf(sleep).clickOnItem(1);
        assertEquals("30 分钟后自动停止", ShadowToast.getTextOfLatestToast());
        assertTrue(service.sleepRemain() > 29 * 60_000L);

        AlertDialog speed = click(player, R.id.btnEq);
        assertEquals(asList("0.5×", "0.75×", "1.0×", "1.25×", "1.5×", "2.0×"), asList(shadowOf(speed).getItems()));
        // Item 4 is 1.5×, and the choice is saved as the "speed" float preference.
        shadowOf(speed).clickOnItem(4);
        assertEquals("已切换 1.5×", ShadowToast.getTextOfLatestToast());
        assertEquals(1.5f, LibraryStore.getInstance().prefs.getFloat("speed", 0), 0);

        AlertDialog more = click(player, R.id.btnMore);
        assertEquals(asList("均衡器", "睡眠定时", "歌曲信息"), asList(shadowOf(more).getItems()));
        // Item 2 opens song info. It shows 215,000 ms as 3:35, 8,600,000 bytes as 8.2 MB, and a
        // play count of 1 after the single play in open().
        shadowOf(more).clickOnItem(2);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("歌曲信息", shadowOf(info).getTitle().toString());
        assertEquals("歌手：林一舟\n专辑：南方来信\n时长：3:35\n大小：8.2 MB\n播放次数：1\n路径：" + WIND.path,
                shadowOf(info).getMessage().toString());
    }

    @Test
    public void equalizerNeedsAPlayer() throws Exception {
        // With no songs queued the title shows the not-playing text, and item 0 of the more menu,
        // the equalizer, reports it is unsupported.
        PlayerActivity player = open();
        assertEquals("未在播放", text(player.titleView));
        shadowOf(click(player, R.id.btnMore)).clickOnItem(0);
        assertEquals("当前设备不支持均衡器", ShadowToast.getTextOfLatestToast());
    }
}
