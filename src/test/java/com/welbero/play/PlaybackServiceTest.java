/*
 * Exercises PlaybackService under Robolectric, starting from a fresh scan of the shared music
 * library before each test. Each test creates the service and drives it through the static play
 * entry point, start-command intents, direct method calls, and the callbacks the system would use.
 * It then checks the queue, index, position, mode, and the shadow MediaPlayer. Time moves only
 * when idle advances the paused main looper, so track ends, the position ticker and the sleep fade
 * all run under test control. Intents that Robolectric records as started services are passed to
 * onStartCommand by hand through send.
 */
package com.welbero.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welbero.play.PlaybackService.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import collection.LibraryScanTask;
import collection.LibraryStore;
import collection.MusicLibrary;
import com.welbero.DeviceTest;
import com.welbero.R;
import com.welbero.widget.MusicWidget;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import model.Song;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** PlaybackService jobs, with the service started as the app starts it. */
public class PlaybackServiceTest extends DeviceTest {

    /**
     * Tracks found by the scan, refreshed before every test; the tests reach up to songs.get(5),
     * so the library needs at least six songs.
     */
    private List<Song> songs;
    /**
     * Shadow of the MediaPlayer created most recently; the create listener rewrites it each time
     * the service makes a new player, so volume and playing checks always concern the current one.
     */
    private ShadowMediaPlayer player;

    @Before
    public void scanLibrary() {
        // The tracks are read right after run returns, so the test relies on the scan having
        // filled the shared library by then; the result callback is left empty for that reason.
        new LibraryScanTask(MusicLibrary.shared, true, app, new Handler(Looper.getMainLooper()), list -> { }).run();
        songs = MusicLibrary.shared.getTracks();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    private static PlaybackService start() {
        // Only onCreate runs here; commands then reach the service through send, or through play,
        // which talks to a running service directly.
        return Robolectric.buildService(PlaybackService.class).create().get();
    }

    private static void idle(long ms) {
        // Runs every task on the paused main looper that falls due within ms of simulated time;
        // idle(0) only drains what is ready now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void send(PlaybackService service, Intent intent) {
        // Idling afterwards runs whatever the command posted to the main looper.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }


    /** A song whose source the player cannot open. */
    private static Song missing(long id) {
        Song song = new Song();
        song.songId = id;
        song.path = "/gone/" + id + ".mp3";
        return song;
    }

    private static String text(Notification n, String key) {
        // Throws NullPointerException when the notification holds no text under key, so a missing
        // field fails the test instead of comparing null.
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void playQueue_idsWhenNotRunning_listWhenRunning_recordsRecentAndCount() {
        List<Song> wanted = new ArrayList<>(songs.subList(0, 3));
        wanted.add(1, missing(999));
        // No service runs yet, so play can only start one with an intent of song ids, including
        // 999, which the library does not hold; index 7 lies past the end of the four-song list.
        PlaybackService.play(app, wanted, 7);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ACTION_PLAY_QUEUE, intent.getAction());
        assertArrayEquals(new long[] {songs.get(0).songId, 999, songs.get(1).songId, songs.get(2).songId},
                intent.getLongArrayExtra(EXTRA_IDS));
        LibraryStore store = LibraryStore.getInstance();
        // Fills recent with 100 other ids first, so the checks below show the list staying at 100
        // entries while the newly played song goes to its front.
        for (long id = 5000; id < 5100; id++) store.recent.add(id);

        // Building the service with the recorded intent and calling startCommand delivers
        // ACTION_PLAY_QUEUE as a system start would.
        PlaybackService service = Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1).get();
        idle(0);
        // Id 999 matches no scanned song and is dropped, leaving three songs; the requested index
        // 7 ends on 2, the last of them, and that song is the one played and counted.
        assertEquals(songs.subList(0, 3), service.queue());
        assertEquals(2, service.index());
        assertTrue(service.isPlaying() && player.isReallyPlaying());
        assertEquals(100, store.recent.size());
        assertEquals(songs.get(2).songId, (long) store.recent.getFirst());
        assertEquals(1, store.getPlayCount(songs.get(2).songId));

        // Now that the service runs, play hands it the list directly: no start intent is recorded
        // and the whole list becomes the queue.
        PlaybackService.play(app, songs, 4);
        idle(0);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(songs, service.queue());
        assertEquals(songs.get(4), service.currentSong());
    }

    @Test
    public void transportIntents_toggleStopSeekPrevNextCycle() {
        PlaybackService service = start();
        PlaybackService.play(app, songs, 1);
        idle(0);
        // Toggle while playing pauses; play then resumes the same player.
        send(service, new Intent(ACTION_TOGGLE));
        assertFalse(service.isPlaying() || player.isReallyPlaying());
        send(service, new Intent(ACTION_PLAY));
        assertTrue(service.isPlaying() && player.isReallyPlaying());
        // Stop halts the player but keeps song 1 current, and a later toggle starts it again.
        send(service, new Intent(ACTION_STOP));
        assertFalse(player.isReallyPlaying());
        assertEquals(songs.get(1), service.currentSong());
        send(service, new Intent(ACTION_TOGGLE));
        assertTrue(player.isReallyPlaying());

        send(service, new Intent(ACTION_SEEK).putExtra(EXTRA_SEEK, 60_000));
        assertEquals(60_000, service.position());
        // At 60 s in, previous restarts song 1 at position 0; a second previous, from the start,
        // moves to song 0, and a third wraps to the last song.
        send(service, new Intent(ACTION_PREV));
        assertEquals(1, service.index());
        assertEquals(0, service.position());
        send(service, new Intent(ACTION_PREV));
        assertEquals(0, service.index());
        send(service, new Intent(ACTION_PREV));
        assertEquals(songs.size() - 1, service.index());
        // Next from the last song wraps back to index 0.
        send(service, new Intent(ACTION_NEXT));
        assertEquals(0, service.index());
        send(service, new Intent(ACTION_PAUSE));
        assertFalse(service.isPlaying());

        send(service, new Intent(ACTION_CYCLE_MODE));
        assertEquals(MODE_LOOP_ONE, service.mode());
    }

    @Test
    public void modes_atTrackEnd_andOnNext() {
        PlaybackService service = start();
        int last = songs.size() - 1;
        service.setMode(MODE_SEQUENCE);
        PlaybackService.play(app, songs, last);
        // Idling just past the song's duration lets the shadow player reach its end, so the mode's
        // track-end rule runs.
        idle(songs.get(last).duration + 100);
        // In MODE_SEQUENCE the end of the last song stops on that song with position back at 0,
        // and next(true) there moves nowhere.
        assertFalse(service.isPlaying());
        assertEquals(last, service.index());
        assertEquals(0, service.position());
        service.next(true);
        assertEquals(last, service.index());
        assertFalse(service.isPlaying());

        service.setMode(MODE_LOOP_ALL);
        // Resume replays the last song; in MODE_LOOP_ALL its end wraps to index 0, and next(true)
        // from the last song wraps the same way.
        service.resume();
        idle(songs.get(last).duration + 100);
        assertEquals(0, service.index());
        service.playAt(last);
        service.next(true);
        assertEquals(0, service.index());

        service.setMode(MODE_LOOP_ONE);
        // In MODE_LOOP_ONE the end of song 2 starts it over and next(true) keeps it too, while
        // next(false) moves on to 3.
        service.playAt(2);
        idle(songs.get(2).duration + 100);
        assertEquals(2, service.index());
        assertTrue(player.isReallyPlaying());
        service.next(true);
        assertEquals(2, service.index());
        service.next(false);
        assertEquals(3, service.index());

        service.setMode(MODE_SHUFFLE);
        // For MODE_SHUFFLE only a change of index is checked, after the track ends and after
        // next(true); the exact pick is not.
        idle(songs.get(3).duration + 100);
        assertNotEquals(3, service.index());
        int before = service.index();
        service.next(true);
        assertNotEquals(before, service.index());
    }

    @Test
    public void failingSourcesSkippedTwice_queueEdits_speedAndModeKeptForNewService() {
        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
        PlaybackService service = controller.get();
        List<Song> queue = new ArrayList<>(List.of(missing(901), missing(902), missing(903), songs.get(0)));
        PlaybackService.play(app, queue, 0);
        idle(0);
        // Playback starts at 901, which fails, and the service skips to 902 and then 903. After
        // those two skips it stops on index 2 without playing, never reaching song 0.
        assertEquals(2, service.index());
        assertFalse(service.isPlaying());

        // No idle is needed before editing: the queue is already replaced when addNext runs.
        PlaybackService.play(app, songs.subList(0, 4), 2);
        // With index 2 current, addNext inserts at 3, giving songs 0, 1, 2, 5, 3.
        service.addNext(songs.get(5));
        assertEquals(songs.get(5), service.queue().get(3));
        // Removing an item before the current one shifts the index from 2 to 1 while song 2 stays
        // current; removing the current item then makes song 5, next in line, current.
        service.removeFromQueue(0);
        assertEquals(1, service.index());
        assertEquals(songs.get(2), service.currentSong());
        service.removeFromQueue(1);
        assertEquals(songs.get(5), service.currentSong());

        // Speed is held between 0.5 and 2: 3 gives 2, and 0.2 gives 0.5, as the new service reads
        // back.
        service.setSpeed(3f);
        assertEquals(2f, service.speed(), 0f);
        service.setSpeed(0.2f);
        service.setMode(MODE_SHUFFLE);
        // A new service created after destroy reads the same speed and mode, so both are stored
        // beyond one service's life.
        controller.destroy();
        PlaybackService next = start();
        assertEquals(0.5f, next.speed(), 0f);
        assertEquals(MODE_SHUFFLE, next.mode());
    }

    @Test
    public void notification_foregroundWhilePlaying_mediaStyle_actionsReachService_pausedNotOngoing() throws Exception {
        PlaybackService service = start();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel exists as soon as the service is created, before anything plays.
        assertNotNull(manager.getNotificationChannel("black_music_playback"));
        PlaybackService.play(app, songs, 0);
        idle(0);
        Song song = songs.get(0);
        // While playing, the service is in the foreground; the shadow keeps the last notification
        // passed to startForeground.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("black_music_playback", n.getChannelId());
        assertEquals(song.getTitle(), text(n, Notification.EXTRA_TITLE));
        assertEquals(song.getArtist(), text(n, Notification.EXTRA_TEXT));
        assertEquals(song.getAlbum(), text(n, Notification.EXTRA_SUB_TEXT));
        assertEquals(R.drawable.ic_bm_music_note, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The compact view shows actions 0 to 2, and the media style carries the token of the
        // framework session the service owns.
        assertArrayEquals(new int[] {0, 1, 2}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertEquals(frameworkSession(service).getSessionToken(), n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        String[] actions = {ACTION_PREV, ACTION_TOGGLE, ACTION_NEXT};
        for (int i = 0; i < 3; i++) {
            // Each button is a service PendingIntent whose saved intent holds one transport
            // action, in the order previous, toggle, next.
            assertTrue(shadowOf(n.actions[i].actionIntent).isService());
            assertEquals(actions[i], shadowOf(n.actions[i].actionIntent).getSavedIntent().getAction());
        }

        // Sending the PendingIntent only records a started-service intent, which send then
        // delivers; next moves to index 1, and the toggle that follows pauses.
        n.actions[2].actionIntent.send();
        send(service, shadowOf(app).getNextStartedService());
        assertEquals(1, service.index());
        n.actions[1].actionIntent.send();
        send(service, shadowOf(app).getNextStartedService());
        assertFalse(service.isPlaying());
        // Once paused, notification 1001 is posted through the manager without the ongoing flag,
        // and its middle button gets the play label.
        Notification paused = shadowOf(manager).getNotification(1001);
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("播放", paused.actions[1].title.toString());
        assertEquals(songs.get(1).getTitle(), text(paused, Notification.EXTRA_TITLE));
    }

    private static MediaSession frameworkSession(PlaybackService service) throws Exception {
        // Reads the service's private session field, then walks the compat wrapper's public mImpl
        // down to its framework MediaSession.
        Field field = PlaybackService.class.getDeclaredField("session");
        field.setAccessible(true);
        return ((MediaSessionCompat) field.get(service)).mImpl.mSessionFwk;
    }

    @Test
    public void session_activeWithMetadataAndState_systemTransportDrivesService_releasedOnDestroy() throws Exception {
        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
        PlaybackService service = controller.get();
        MediaSession session = frameworkSession(service);
        // The session is active right after onCreate, before anything plays.
        assertTrue(session.isActive());
        // What the session sends to the system's session service.
        Map<String, Object> sent = new HashMap<>();
        Field binder = MediaSession.class.getDeclaredField("mBinder");
        binder.setAccessible(true);
        // The proxy captures every call the session makes to the system service. For each method
        // name the map keeps only the latest first argument, or TRUE for calls without arguments;
        // every call returns null.
        binder.set(session, Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[] {ISession.class},
                (proxy, method, args) -> {
                    sent.put(method.getName(), args == null ? Boolean.TRUE : args[0]);
                    return null;
                }));
        PlaybackService.play(app, songs, 2);
        idle(0);
        Song song = songs.get(2);
        MediaMetadata metadata = (MediaMetadata) sent.get("setMetadata");
        assertEquals(song.getTitle(), metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(song.getArtist(), metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(song.getAlbum(), metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(song.duration, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) sent.get("setPlaybackState")).getState());

        // The system reaches the session through its callback stub.
        ISessionCallback system = (ISessionCallback) field(session, "mCbStub");
        String pkg = app.getPackageName();
        int uid = Process.myUid();
        // Calls take this package, a pid of 0 and this process's uid; their effect shows only
        // after idle, once the main looper runs the callback.
        system.onSeekTo(pkg, 0, uid, 30_000);
        idle(0);
        assertEquals(30_000, service.position());
        // The one-second ticker publishes the position.
        idle(1_000);
        // Checked as at least 30 s because a second of playback has passed since the seek.
        assertTrue(((PlaybackState) sent.get("setPlaybackState")).getPosition() >= 30_000);
        system.onPause(pkg, 0, uid);
        idle(0);
        assertFalse(service.isPlaying());
        assertEquals(PlaybackState.STATE_PAUSED, ((PlaybackState) sent.get("setPlaybackState")).getState());
        system.onPlay(pkg, 0, uid);
        idle(0);
        assertTrue(service.isPlaying());
        system.onNext(pkg, 0, uid);
        idle(0);
        assertEquals(3, service.index());
        system.onPrevious(pkg, 0, uid);
        idle(0);
        assertEquals(2, service.index());
        system.onStop(pkg, 0, uid);
        idle(0);
        assertFalse(service.isPlaying());

        // Destroy deactivates the session and releases it, which reaches the proxy as
        // destroySession.
        controller.destroy();
        assertFalse(session.isActive());
        assertTrue(sent.containsKey("destroySession"));
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only in target's own class, not its superclasses, so name must be
        // declared there.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void audioFocus_lossPauses_transientResumes_duckLowers_noisyPauses() {
        PlaybackService service = start();
        PlaybackService.play(app, songs, 0);
        idle(0);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The listener from the latest focus request is called directly, as the system would call
        // it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Duck drops the volume to 0.25 but keeps playing; a transient loss pauses, and the gain
        // that follows resumes at full volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.25f, player.getLeftVolume(), 0f);
        assertTrue(player.isReallyPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isReallyPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isReallyPlaying());
        assertEquals(1f, player.getLeftVolume(), 0f);
        // After a permanent loss, a later gain does not restart playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());

        service.resume();
        // The becoming-noisy broadcast, sent for example when headphones are unplugged, pauses
        // both the service and the player.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertFalse(service.isPlaying() || player.isReallyPlaying());
    }

    @Test
    public void sleepTimer_countsDown_fadesThenPauses_zeroCancels() throws Exception {
        PlaybackService service = start();
        PlaybackService.play(app, songs, 0);
        idle(0);
        service.setSleepTimer(60_000);
        // Starts just under 60 s, and a 5 ms real sleep already lowers it without any idle.
        long remain = service.sleepRemain();
        assertTrue(remain > 59_000 && remain <= 60_000);
        Thread.sleep(5);
        assertTrue(service.sleepRemain() < remain);
        // Half a second past the 60 s timer, the volume is already below 1 while still playing. By
        // 62 s in all, playback has paused, the volume is back at 1 for the next play, and the
        // timer reads 0.
        idle(60_500);
        assertTrue(player.getLeftVolume() < 1f && player.isReallyPlaying());
        idle(1_500);
        assertFalse(service.isPlaying() || player.isReallyPlaying());
        assertEquals(1f, player.getLeftVolume(), 0f);
        assertEquals(0, service.sleepRemain());

        service.resume();
        service.setSleepTimer(60_000);
        // Setting 0 cancels the pending timer: after 62 s of idling, playback is still going.
        service.setSleepTimer(0);
        assertEquals(0, service.sleepRemain());
        idle(62_000);
        assertTrue(player.isReallyPlaying());
    }

    @Test
    public void widget_idleTexts_thenSongAndState_buttonsReachService() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Before any service exists, the widget shows the layout's idle title and artist texts.
        int id = widgets.createWidget(MusicWidget.class, R.layout.widget_music);
        View view = widgets.getViewFor(id);
        assertEquals("黑色音乐", ((TextView) view.findViewById(R.id.widget_title)).getText().toString());
        assertEquals("准备就绪", ((TextView) view.findViewById(R.id.widget_artist)).getText().toString());

        // The service only has to exist so that play reaches it.
        start();
        PlaybackService.play(app, songs, 0);
        idle(0);
        view = widgets.getViewFor(id);
        assertEquals(songs.get(0).getTitle(), ((TextView) view.findViewById(R.id.widget_title)).getText().toString());
        assertEquals(songs.get(0).getArtist(), ((TextView) view.findViewById(R.id.widget_artist)).getText().toString());
        ImageView play = view.findViewById(R.id.widget_play);
        // While playing, the play button shows the pause drawable.
        assertEquals(R.drawable.ic_bm_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        int[] buttons = {R.id.widget_prev, R.id.widget_play, R.id.widget_next};
        String[] actions = {ACTION_PREV, ACTION_TOGGLE, ACTION_NEXT};
        for (int i = 0; i < 3; i++) {
            // Clicking each button fires its PendingIntent, recorded as a started service with
            // previous, toggle or next.
            view.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], shadowOf(app).getNextStartedService().getAction());
        }
    }
}
