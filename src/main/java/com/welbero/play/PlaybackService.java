/*
 * Runs background music playback as a started service that keeps a single MediaPlayer, a song
 * queue and a media session. onBind returns null, so other code reaches the running instance
 * through the static peek, obtain and play methods, and reaches it indirectly through intents
 * handled in onStartCommand (including the notification buttons) and through media-session
 * callbacks. Every control path ends in playAt, resume, pause or seekTo, which share the queue,
 * index, playing and prepared fields. playAt starts asynchronous preparation, and the prepared
 * listener starts sound only if playing is still set. After each change the code refreshes the
 * session state, the notification, the registered callbacks and the widget.
 */
package com.welbero.play;

import androidx.core.app.NotificationCompat;

import model.Song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.IMediaControllerCallback;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.ArrayMap;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import adapter.ImageLoader;

import app.mediastyle.MediaStyleExtender;

import common.CompatBuilder;
import common.NotificationStyle;

import collection.LibraryStore;
import collection.MusicLibrary;

import com.welbero.MainActivity;
import com.welbero.PlayerActivity;
import com.welbero.R;
import com.welbero.widget.MusicWidget;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives completion, error and audio-focus events from the player and the AudioManager, so the
 * handlers below drive automatic track advance, error skipping and focus pausing.
 */
public class PlaybackService extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Repeat modes are stored as ints from 0 to 3 in the "repeat_mode" preference, and cycleMode
     * steps through them in this order.
     */
    public static final int MODE_SEQUENCE = 0;
    public static final int MODE_LOOP_ALL = 1;
    public static final int MODE_LOOP_ONE = 2;
    public static final int MODE_SHUFFLE = 3;

    private static final String CHANNEL_ID = "black_music_playback";
    private static final int NOTIFICATION_ID = 1001;

    public static final String ACTION_PLAY_QUEUE = "com.welbero.action.PLAY_QUEUE";
    public static final String ACTION_TOGGLE = "com.welbero.action.TOGGLE";
    public static final String ACTION_PLAY = "com.welbero.action.PLAY";
    public static final String ACTION_PAUSE = "com.welbero.action.PAUSE";
    public static final String ACTION_NEXT = "com.welbero.action.NEXT";
    public static final String ACTION_PREV = "com.welbero.action.PREV";
    public static final String ACTION_STOP = "com.welbero.action.STOP";
    public static final String ACTION_CYCLE_MODE = "com.welbero.action.CYCLE_MODE";
    public static final String ACTION_SEEK = "com.welbero.action.SEEK";

    public static final String EXTRA_IDS = "extra_ids";
    public static final String EXTRA_INDEX = "extra_index";
    public static final String EXTRA_SEEK = "extra_seek";

    public interface PlaybackCallback {
        void onSongChanged(Song song);

        void onPlayStateChanged(boolean playing);

        void onQueueChanged();
    }

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service exists;
     * volatile so that a read from another thread sees the latest value.
     */
    private static volatile PlaybackService sInstance;

    /**
     * A copy-on-write list lets a callback add or remove listeners while a dispatch loop is
     * iterating without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<PlaybackCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so the progress tick, sleep timer and fade steps all run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final List<Song> queue = new ArrayList<>();
    /**
     * Position of the current song in queue; -1 means nothing has been selected yet, and resume
     * treats it as 0.
     */
    private int index = -1;
    private int mode = MODE_LOOP_ALL;
    private float speed = 1f;
    /**
     * Means "should be playing", not "is audible": playAt sets it before preparation finishes, and
     * the prepared listener reads it to decide whether to start.
     */
    private boolean playing = false;
    /**
     * True only between the prepared callback and the next reset, stop or error; seekTo, position
     * and pause check it because calling the player before preparation is an illegal-state call.
     */
    private boolean prepared = false;

    /** 记录是否因失去音频焦点暂停，用于恢复。 */
    private boolean resumeOnFocusGain = false;
    /**
     * Consecutive automatic skips after playback errors. Reset by playList, by a track that plays
     * to its end, and when the limit is reached.
     */
    private int failCount = 0;
    /**
     * Wall-clock time in milliseconds when the sleep timer fires, or 0 when no timer is set;
     * sleepRemain derives the countdown from it.
     */
    private long sleepAt = 0;

    private MediaPlayer player;
    private MediaSessionCompat session;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private Equalizer equalizer;

    /**
     * Pauses when the platform broadcasts that audio is about to become noisy, the broadcast sent
     * when headphones are unplugged.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pause();
            }
        }
    };

    /**
     * Refreshes the session state once a second for as long as the service lives, including while
     * paused, so controllers see a current position.
     */
    private final Runnable progressKeeper = new Runnable() {
        @Override
        public void run() {
            updateSessionState();
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Fades out and pauses, then clears sleepAt so that sleepRemain reports 0 afterwards.
     */
    private final Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            fadeOutAndPause();
            sleepAt = 0;
        }
    };

    /**
     * Returns the running instance or null, and never starts the service.
     */
    public static PlaybackService peek() {
        return sInstance;
    }

    /**
     * startService only queues creation, and onCreate runs later on the main thread, so a first
     * call can still return null; callers must handle that.
     */
    public static PlaybackService obtain(Context context) {
        if (sInstance == null) {
            try {
                context.startService(new Intent(context, PlaybackService.class));
            } catch (Exception ignored) {
            }
        }
        return sInstance;
    }

    /**
     * With a live instance the songs are played directly; otherwise only their IDs travel in the
     * intent, and onStartCommand looks the songs up again after the service has been created.
     */
    public static void play(Context context, List<Song> songs, int startIndex) {
        if (songs == null || songs.isEmpty()) {
            return;
        }
        PlaybackService service = sInstance;
        if (service != null) {
            service.playList(songs, startIndex);
            return;
        }
        // Copies each songId in queue order; the index sent alongside refers to this order.
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).songId;
        }
        Intent intent = new Intent(context, PlaybackService.class)
                .setAction(ACTION_PLAY_QUEUE)
                .putExtra(EXTRA_IDS, ids)
                .putExtra(EXTRA_INDEX, startIndex);
        try {
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores the saved repeat mode and speed before the player exists; applySpeed uses the speed
     * once the first track is prepared.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that static calls made during the rest of creation already find this
        // instance.
        sInstance = this;
        mode = LibraryStore.getInstance().prefs.getInt("repeat_mode", MODE_LOOP_ALL);
        speed = LibraryStore.getInstance().prefs.getFloat("speed", 1f);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        createChannel();
        setupSession();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // From API 26 the receiver is registered as not exported, so only the system can deliver
        // the noisy broadcast; older versions register with the permission obtained from
        // ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.Api33Impl.registerReceiver(this, noisyReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.Api26Impl.registerReceiver(this, noisyReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisyReceiver, filter, ContextCompat.obtainAndCheckReceiverPermission(this), null);
        }
        // Starts the one-second session refresh loop that onDestroy stops by clearing the handler.
        handler.postDelayed(progressKeeper, 1000);
    }

    /**
     * START_STICKY lets the system recreate the service with a null intent, which the null check
     * below turns into a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_PLAY_QUEUE:
                    // The IDs are resolved against MusicLibrary, and the index is clamped to the
                    // resolved list, e.g. index 5 with 3 songs found plays index 2, and a negative
                    // index plays index 0.
                    long[] ids = intent.getLongArrayExtra(EXTRA_IDS);
                    if (ids != null && ids.length > 0) {
                        ArrayList<Long> wanted = new ArrayList<>(ids.length);
                        for (long id : ids) {
                            wanted.add(id);
                        }
                        List<Song> songs = MusicLibrary.shared.getTracksByIds(wanted);
                        if (!songs.isEmpty()) {
                            playList(songs, Math.max(0, Math.min(intent.getIntExtra(EXTRA_INDEX, 0), songs.size() - 1)));
                        }
                    }
                    break;
                case ACTION_TOGGLE:
                    playOrPause();
                    break;
                case ACTION_PLAY:
                    resume();
                    break;
                case ACTION_PAUSE:
                // Stop is treated like pause, so the player, queue and notification are kept.
                case ACTION_STOP:
                    pause();
                    break;
                case ACTION_NEXT:
                    next(false);
                    break;
                case ACTION_PREV:
                    prev();
                    break;
                case ACTION_CYCLE_MODE:
                    cycleMode();
                    break;
                case ACTION_SEEK:
                    seekTo(intent.getIntExtra(EXTRA_SEEK, 0));
                    break;
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The handler is cleared first so that no progress tick, sleep timer or fade step runs against
     * a released player or session.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        try {
            unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {
        }
        // The equalizer is attached to the player's audio session, so it is released before the
        // player.
        if (equalizer != null) {
            try {
                equalizer.release();
            } catch (Exception ignored) {
            }
            equalizer = null;
        }
        try {
            if (player != null) {
                player.release();
            }
        } catch (Exception ignored) {
        }
        player = null;
        // Tears the session down step by step: kills the controller callback list, drops pending
        // callback messages, detaches the callback and the stub's session reference, then releases
        // the framework session.
        if (session != null) {
            session.setActive(false);
            // 释放 MediaSession：关闭控制器回调并释放系统会话
            MediaSessionCompat.MediaSessionImplApi21 sessionImpl = session.mImpl;
            sessionImpl.mExtraControllerCallbacks.kill();
            MediaSession frameworkSession = sessionImpl.mSessionFwk;
            // Only on API 27 are the messages queued on the framework session's private callback
            // handler cleared through reflection; a failure is logged and teardown continues.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                try {
                    Field callbackField = frameworkSession.getClass().getDeclaredField("mCallback");
                    callbackField.setAccessible(true);
                    Handler callbackHandler = (Handler) callbackField.get(frameworkSession);
                    if (callbackHandler != null) {
                        callbackHandler.removeCallbacksAndMessages(null);
                    }
                } catch (Exception exception) {
                    Log.w("MediaSessionCompat", "Exception happened while accessing MediaSession.mCallback.", exception);
                }
            }
            frameworkSession.setCallback(null);
            sessionImpl.mStub.mSessionImpl.set(null);
            frameworkSession.release();
            session = null;
        }
        // Focus is abandoned the same way it was requested: through the stored request on API 26
        // and above, and through the listener otherwise.
        if (audioManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                } else {
                    audioManager.abandonAudioFocus(this);
                }
            } catch (Exception ignored) {
            }
        }
        // Removes the notification together with foreground state; API 24 and above use the flag
        // constant, older versions the boolean overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        // Cleared last so that peek and obtain return null from this point and obtain can start a
        // fresh service.
        sInstance = null;
        super.onDestroy();
    }

    /**
     * The channel uses low importance, no badge and no sound, so the repeated updates from
     * showNotification do not make noise; channels exist only from API 26.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "音乐播放", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("播放控制");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void setupSession() {
        session = new MediaSessionCompat(this);
        // Maps session transport commands onto the service's own methods; skip-to-next passes
        // true, so in loop-one mode it restarts the current song instead of advancing.
        session.mImpl.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                resume();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onStop() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                next(true);
            }

            @Override
            public void onSkipToPrevious() {
                prev();
            }

            // The position is cast to int because seekTo and MediaPlayer work in int milliseconds.
            @Override
            public void onSeekTo(long positionMs) {
                seekTo((int) positionMs);
            }
        }, new Handler());
        session.setActive(true);
    }

    /**
     * Replaces the whole queue with a copy of songs and clears the error-skip counter so a new
     * list gets its own two automatic skips.
     */
    public void playList(List<Song> songs, int startIndex) {
        if (songs == null || songs.isEmpty()) {
            return;
        }
        queue.clear();
        queue.addAll(songs);
        failCount = 0;
        // Clamps the start index, e.g. 7 in a 3-song list plays index 2.
        playAt(Math.max(0, Math.min(startIndex, queue.size() - 1)));
        // Dispatched after playAt, so listeners get onSongChanged before onQueueChanged.
        dispatchQueue();
    }

    public void playOrPause() {
        if (playing) {
            pause();
        } else {
            resume();
        }
    }

    /**
     * Resumes in place when the player is prepared; otherwise it sets playing and calls playAt,
     * which reloads the current song from the start and lets the prepared listener begin playback.
     */
    public void resume() {
        if (queue.isEmpty()) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        ensurePlayer();
        if (player == null) {
            return;
        }
        if (!prepared) {
            playing = true;
            playAt(index);
            return;
        }
        // A failure inside start is swallowed, so the flags and notification stay as they were.
        try {
            player.start();
            playing = true;
            requestFocus();
            updateSessionState();
            showNotification();
            dispatchState(true);
            MusicWidget.refreshAll(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * The state is updated even when there is nothing to pause, so pause also works as a way to
     * push "not playing" to the session, notification, listeners and widget.
     */
    public void pause() {
        if (player != null && prepared) {
            try {
                player.pause();
            } catch (Exception ignored) {
            }
        }
        playing = false;
        updateSessionState();
        showNotification();
        dispatchState(false);
        MusicWidget.refreshAll(this);
        // Saves the current song ID (-1 when none) and position so the last song and position can
        // be restored; the position is read after pausing.
        LibraryStore.getInstance().prefs.edit()
                .putLong("last_song", currentId())
                .putInt("last_pos", position())
                .apply();
    }

    /**
     * After stop the player must be reset before reuse; clearing prepared makes the next resume go
     * through playAt, which resets it.
     */
    public void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
        }
        playing = false;
        prepared = false;
        dispatchState(false);
        showNotification();
        MusicWidget.refreshAll(this);
    }

    /**
     * Ignored until the player is prepared, with no session update in that case.
     */
    public void seekTo(int positionMs) {
        if (player != null && prepared) {
            try {
                // Clamps into [0, duration], e.g. 500000 on a 200000 ms track seeks to 200000, and
                // -5 seeks to 0.
                player.seekTo(Math.max(0, Math.min(positionMs, player.getDuration())));
            } catch (Exception ignored) {
            }
            updateSessionState();
        }
    }

    /**
     * userInitiated only matters in loop-one mode: true restarts the current song, while false
     * (the notification's Next button) advances like the other modes.
     */
    public void next(boolean userInitiated) {
        if (queue.isEmpty()) {
            return;
        }
        if (mode == MODE_LOOP_ONE && userInitiated && prepared) {
            seekTo(0);
            resume();
            return;
        }
        int next = index + 1;
        // Shuffle picks a random index even at the end of the queue, so it never stops; with one
        // song it falls through to the wrap rule below.
        if (mode == MODE_SHUFFLE && queue.size() > 1) {
            next = randomIndex();
        } else if (next >= queue.size()) {
            if (mode == MODE_LOOP_ALL || mode == MODE_SHUFFLE) {
                next = 0;
            } else {
                pause();
                seekTo(0);
                return;
            }
        }
        playAt(next);
    }

    /**
     * Within the first 3 seconds it goes to the previous song, wrapping from index 0 to the last
     * one; after that it restarts the current song.
     */
    public void prev() {
        if (queue.isEmpty()) {
            return;
        }
        if (position() > 3000) {
            seekTo(0);
            return;
        }
        // With a 4-song queue at index 0, previous is -1 and playAt(3) is called.
        int previous = index - 1;
        playAt(previous < 0 ? queue.size() - 1 : previous);
    }

    /**
     * Any out-of-range position falls back to 0 rather than being rejected.
     */
    public void playAt(int position) {
        if (queue.isEmpty()) {
            return;
        }
        if (position < 0 || position >= queue.size()) {
            position = 0;
        }
        index = position;
        Song song = queue.get(index);
        ensurePlayer();
        if (player == null) {
            return;
        }
        // Cleared before reset so that position, seekTo and pause leave the player alone while it
        // is being reloaded.
        prepared = false;
        // Set before preparation so the prepared listener starts playback automatically.
        playing = true;
        try {
            player.reset();
            // Prefers the media-store content URI for the song ID; if that source cannot be set,
            // it falls back to the file path, and a failure there too reaches the outer catch.
            try {
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.songId);
                player.setDataSource(PlaybackService.this, uri);
            } catch (Exception ignored) {
                player.setDataSource(song.path);
            }
            player.setWakeMode(PlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
            // Preparation is asynchronous; sound begins in the prepared listener set in
            // ensurePlayer.
            player.prepareAsync();
        } catch (Exception exception) {
            // A failed load is handled like a playback error, which may skip to the next song, and
            // the rest of the bookkeeping below is skipped.
            onPlaybackError();
            return;
        }
        requestFocus();
        // 最近播放：移到最前，最多保留 100 首
        LibraryStore store = LibraryStore.getInstance();
        long songId = song.songId;
        // Locked on the store so the remove, add and trim sequence on recent cannot interleave
        // with other code that synchronizes on the same store; e.g. replaying a song already third
        // in the list moves it to the front instead of duplicating it.
        synchronized (store) {
            store.recent.remove(Long.valueOf(songId));
            store.recent.addFirst(songId);
            while (store.recent.size() > 100) {
                store.recent.removeLast();
            }
            store.saveRecent();
        }
        LibraryStore.getInstance().recordPlay(song.songId);
        LibraryStore.getInstance().prefs.edit()
                .putLong("last_song", song.songId)
                .putInt("last_pos", 0)
                .apply();
        updateMetadata(song);
        dispatchSong(song);
        dispatchState(true);
        MusicWidget.refreshAll(this);
        showNotification();
        // Restarts the one-second refresh so that the ticks line up with the new track instead of
        // continuing the old schedule.
        handler.removeCallbacks(progressKeeper);
        handler.postDelayed(progressKeeper, 1000);
    }

    public List<Song> queue() {
        return new ArrayList<>(queue);
    }

    /**
     * Removing the current song plays whatever moves into its slot; removing an earlier song
     * shifts index down so it still points at the same song.
     */
    public void removeFromQueue(int position) {
        if (position < 0 || position >= queue.size()) {
            return;
        }
        if (position == index) {
            queue.remove(position);
            if (queue.isEmpty()) {
                stopPlayback();
            } else {
                // If the last song was the current one, e.g. index 4 in a 5-song queue, playback
                // moves to the new last index 3.
                playAt(Math.min(position, queue.size() - 1));
            }
        } else {
            queue.remove(position);
            // With index 3 and position 1 removed, the current song now sits at 2, so index is
            // decremented.
            if (position < index) {
                index--;
            }
        }
        dispatchQueue();
    }

    /**
     * Inserts right after the current song; when nothing has been selected yet (index -1), that is
     * position 0.
     */
    public void addNext(Song song) {
        if (song == null) {
            return;
        }
        if (queue.isEmpty()) {
            List<Song> songs = new ArrayList<>();
            songs.add(song);
            playList(songs, 0);
            return;
        }
        // The min keeps the insert position within the list size.
        int insertAt = Math.min(index + 1, queue.size());
        queue.add(insertAt, song);
        dispatchQueue();
    }

    /**
     * Wraps with modulo 4, e.g. shuffle (3) becomes sequence (0).
     */
    public int cycleMode() {
        int nextMode = (mode + 1) % 4;
        setMode(nextMode);
        return nextMode;
    }

    /**
     * The value is stored and persisted without range checking, and dispatchQueue is how listeners
     * learn about mode changes.
     */
    public void setMode(int newMode) {
        mode = newMode;
        LibraryStore.getInstance().prefs.edit().putInt("repeat_mode", mode).apply();
        dispatchQueue();
        MusicWidget.refreshAll(this);
    }

    public int mode() {
        return mode;
    }

    public float speed() {
        return speed;
    }

    public void setSpeed(float newSpeed) {
        // Clamps to [0.5, 2], e.g. 3 becomes 2 and 0.2 becomes 0.5, before persisting and applying
        // it.
        speed = Math.max(0.5f, Math.min(2f, newSpeed));
        LibraryStore.getInstance().prefs.edit().putFloat("speed", speed).apply();
        applySpeed();
    }

    /**
     * A delay of zero or less cancels any pending timer without setting a new one.
     */
    public void setSleepTimer(long delayMillis) {
        handler.removeCallbacks(sleepRunnable);
        // Stored as absolute wall-clock time so that sleepRemain can compute the countdown without
        // a separate timer.
        sleepAt = delayMillis > 0 ? System.currentTimeMillis() + delayMillis : 0;
        if (delayMillis > 0) {
            handler.postDelayed(sleepRunnable, delayMillis);
        }
    }

    /**
     * Returns 0 when no timer is set and never goes negative once the deadline has passed.
     */
    public long sleepRemain() {
        if (sleepAt <= 0) {
            return 0;
        }
        return Math.max(0, sleepAt - System.currentTimeMillis());
    }

    public boolean isPlaying() {
        return playing;
    }

    public int index() {
        return index;
    }

    /**
     * Bounds-checked because index can be left stale, e.g. after the last queued song is removed.
     */
    public Song currentSong() {
        return (index >= 0 && index < queue.size()) ? queue.get(index) : null;
    }

    /**
     * Returns 0 before preparation or on any player exception, never a stale position.
     */
    public int position() {
        try {
            return (player != null && prepared) ? player.getCurrentPosition() : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Uses the player's duration when prepared; otherwise it falls back to the duration stored on
     * the song, cast to int.
     */
    public int duration() {
        try {
            if (player != null && prepared) {
                return player.getDuration();
            }
        } catch (Exception ignored) {
        }
        Song song = currentSong();
        return song == null ? 0 : (int) song.duration;
    }

    /**
     * Ignores null and duplicates, so adding the same listener twice gives one notification per
     * event.
     */
    public void addCallback(PlaybackCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(PlaybackCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Lazily creates an enabled Equalizer on the player's audio session with priority 0; it
     * returns null if no player exists yet or creation fails.
     */
    public Equalizer equalizer() {
        if (equalizer == null && player != null) {
            try {
                equalizer = new Equalizer(0, player.getAudioSessionId());
                equalizer.setEnabled(true);
            } catch (Exception ignored) {
            }
        }
        return equalizer;
    }

    /**
     * Creates the player once; later tracks reuse it through reset in playAt. If construction
     * fails, player stays null and callers return early.
     */
    private void ensurePlayer() {
        if (player != null) {
            return;
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            // When preparation finishes, the speed is applied and playback starts only if playing
            // is still set, so a pause that arrives during preparation keeps the song paused.
            player.setOnPreparedListener(mp -> {
                prepared = true;
                applySpeed();
                if (playing) {
                    mp.start();
                }
                updateSessionState();
                showNotification();
                dispatchState(playing);
            });
        } catch (Exception exception) {
            player = null;
        }
    }

    /**
     * A non-positive stored speed is replaced by 1 before use; any failure while setting the
     * parameters is ignored.
     */
    private void applySpeed() {
        if (player == null) {
            return;
        }
        try {
            android.media.PlaybackParams params = player.getPlaybackParams();
            if (speed <= 0) {
                speed = 1f;
            }
            params.setSpeed(speed);
            player.setPlaybackParams(params);
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the API 26 focus request once and reuses it; callers ignore the result, so playback
     * continues even when focus is not granted.
     */
    private boolean requestFocus() {
        if (audioManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                // The app lowers its own volume when asked to duck, so it asks to be told instead.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setOnAudioFocusChangeListener(this).setWillPauseWhenDucked(true).build();
            }
            return audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        // Before API 26, focus is requested with the listener and the music stream.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Transient loss remembers whether music was playing so that the next gain can resume it;
     * permanent loss clears that flag, so playback stays paused.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                resumeOnFocusGain = false;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                resumeOnFocusGain = playing;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking lowers the volume to a quarter instead of pausing; the next gain
                // restores full volume.
                if (player != null) {
                    try {
                        player.setVolume(0.25f, 0.25f);
                    } catch (Exception ignored) {
                    }
                }
                break;
            // Full volume is restored on every gain, but playback resumes only after a transient
            // loss that interrupted it.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (player != null) {
                    try {
                        player.setVolume(1f, 1f);
                    } catch (Exception ignored) {
                    }
                }
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    resume();
                }
                break;
        }
    }

    /**
     * A song that plays to its end resets the error counter, so an earlier error does not count
     * against later songs.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        failCount = 0;
        // The player is still prepared after completion, so rewinding and calling resume restarts
        // the same song without reloading it.
        if (mode == MODE_LOOP_ONE) {
            seekTo(0);
            resume();
            return;
        }
        // In sequence mode the last song stops and rewinds but stays loaded, so the next resume
        // plays it again from the start.
        if (index >= queue.size() - 1 && mode == MODE_SEQUENCE) {
            playing = false;
            seekTo(0);
            updateSessionState();
            showNotification();
            dispatchState(false);
            MusicWidget.refreshAll(this);
            return;
        }
        // Loop-one was handled above, so passing true here cannot trigger the restart branch in
        // next.
        next(true);
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        return true;
    }

    /**
     * Skips forward at most twice in a row, wrapping at the end; e.g. with 5 songs and a failure
     * at index 4 it tries index 0. A third failure, or any failure in a one-song queue, stops and
     * resets the counter.
     */
    private void onPlaybackError() {
        prepared = false;
        playing = false;
        dispatchState(false);
        if (failCount < 2 && queue.size() > 1) {
            failCount++;
            playAt((index + 1) % queue.size());
        } else {
            failCount = 0;
            showNotification();
        }
    }

    /**
     * Only the title, artist, album, duration and art are written, and the result is pushed to
     * both the compat session and the framework session.
     */
    private void updateMetadata(Song song) {
        if (session == null || song == null) {
            return;
        }
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString("android.media.metadata.TITLE", song.getTitle());
        builder.putString("android.media.metadata.ARTIST", song.getArtist());
        builder.putString("android.media.metadata.ALBUM", song.getAlbum());
        // 校验 DURATION 键是否允许以 long 写入
        ArrayMap<String, Integer> keyTypes = MediaMetadataCompat.METADATA_KEYS_TYPE;
        // Throws when the key table registers DURATION with a type other than 0; playAt calls this
        // outside its try block, so the exception would reach its caller.
        if (keyTypes.containsKey("android.media.metadata.DURATION")
                && keyTypes.getOrDefault("android.media.metadata.DURATION", null) != 0) {
            throw new IllegalArgumentException("The android.media.metadata.DURATION key cannot be used to put a long");
        }
        // data is the builder's own bundle, so the album art put into the builder afterwards still
        // ends up in it before the metadata is constructed.
        Bundle data = builder.mBundle;
        data.putLong("android.media.metadata.DURATION", song.duration);
        // Art is requested at 512 px; without art, the metadata simply has no ALBUM_ART entry.
        Bitmap art = ImageLoader.getBitmap(this, song, 512);
        if (art != null) {
            builder.putBitmap("android.media.metadata.ALBUM_ART", art);
        }
        MediaMetadataCompat metadata = new MediaMetadataCompat(data);
        MediaSessionCompat.MediaSessionImplApi21 sessionImpl = session.mImpl;
        sessionImpl.mMetadata = metadata;
        // 通过 Parcel 转换为系统 MediaMetadata
        if (metadata.mMetadataFwk == null) {
            // The parcel must be rewound with setDataPosition(0) after writing, because reading
            // starts at the current position; recycle returns it to the pool.
            Parcel parcel = Parcel.obtain();
            metadata.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            metadata.mMetadataFwk = MediaMetadata.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        }
        // Ends with a state refresh so that controllers get the new track's position together with
        // its metadata.
        sessionImpl.mSessionFwk.setMetadata(metadata.mMetadataFwk);
        updateSessionState();
    }

    /**
     * 同步刷新 MediaSession 播放状态（位置 / 播控可用性）。
     */
    private void updateSessionState() {
        // Publishes only playing or paused; the speed is reported as 1 or 0 rather than the user's
        // chosen speed.
        if (session == null) {
            return;
        }
        int state = playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SEEK_TO;
        ArrayList<PlaybackStateCompat.CustomAction> customActions = new ArrayList<>();
        // The update time is taken from elapsedRealtime, so controllers can extrapolate the
        // position between the one-second refreshes.
        PlaybackStateCompat playbackState = new PlaybackStateCompat(state, position(), 0L, playing ? 1f : 0f, actions,
                0, null, SystemClock.elapsedRealtime(), customActions, -1L, null);
        MediaSessionCompat.MediaSessionImplApi21 sessionImpl = session.mImpl;
        sessionImpl.mPlaybackState = playbackState;
        // 通知已注册的控制器
        synchronized (sessionImpl.mLock) {
            // Walks the callbacks from the last one down; beginBroadcast must always be paired
            // with finishBroadcast, and a RemoteException from one controller does not stop the
            // others.
            for (int i = sessionImpl.mExtraControllerCallbacks.beginBroadcast() - 1; i >= 0; i--) {
                IMediaControllerCallback controllerCallback = sessionImpl.mExtraControllerCallbacks.getBroadcastItem(i);
                try {
                    controllerCallback.onPlaybackStateChanged(playbackState);
                } catch (RemoteException ignored) {
                }
            }
            sessionImpl.mExtraControllerCallbacks.finishBroadcast();
        }
        // 首次使用时构建系统 PlaybackState
        if (playbackState.mStateFwk == null) {
            // Copies each field of the compat state into a framework PlaybackState, reusing
            // framework custom actions where they already exist and building new ones where they
            // do not.
            PlaybackState.Builder builder = new PlaybackState.Builder();
            builder.setState(playbackState.mState, playbackState.mPosition, playbackState.mSpeed, playbackState.mUpdateTime);
            builder.setBufferedPosition(playbackState.mBufferedPosition);
            builder.setActions(playbackState.mActions);
            builder.setErrorMessage(playbackState.mErrorMessage);
            for (PlaybackStateCompat.CustomAction action : playbackState.mCustomActions) {
                PlaybackState.CustomAction frameworkAction = action.mCustomActionFwk;
                if (frameworkAction == null) {
                    PlaybackState.CustomAction.Builder actionBuilder = new PlaybackState.CustomAction.Builder(action.mAction, action.mName, action.mIcon);
                    actionBuilder.setExtras(action.mExtras);
                    frameworkAction = actionBuilder.build();
                }
                builder.addCustomAction(frameworkAction);
            }
            builder.setActiveQueueItemId(playbackState.mActiveItemId);
            builder.setExtras(playbackState.mExtras);
            playbackState.mStateFwk = builder.build();
        }
        sessionImpl.mSessionFwk.setPlaybackState(playbackState.mStateFwk);
    }

    /**
     * Builds the notification by filling builder fields directly; several fields are set twice,
     * and the later values (no timestamp, public visibility, low priority) are the ones used.
     */
    private void showNotification() {
        Song song = currentSong();
        NotificationCompat.Builder builder = new NotificationCompat.Builder();
        builder.mActions = new ArrayList<>();
        builder.mInvisibleActions = new ArrayList<>();
        builder.mPersonList = new ArrayList<>();
        builder.mShowWhen = true;
        builder.mVisibility = Notification.VISIBILITY_PRIVATE;
        Notification template = new Notification();
        builder.mNotification = template;
        builder.mContext = this;
        builder.mChannelId = CHANNEL_ID;
        template.when = System.currentTimeMillis();
        template.audioStreamType = Notification.STREAM_DEFAULT;
        builder.mPriority = Notification.PRIORITY_DEFAULT;
        builder.mPeople = new ArrayList<>();
        builder.mAllowSystemGeneratedContextualActions = true;
        template.icon = R.drawable.ic_bm_music_note;
        builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(song == null ? "黑色音乐" : song.getTitle());
        builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(song == null ? "准备就绪" : song.getArtist());
        builder.mContentIntent = contentIntent();
        // 播放中常驻通知栏
        template.flags = playing ? template.flags | Notification.FLAG_ONGOING_EVENT
                : template.flags & ~Notification.FLAG_ONGOING_EVENT;
        // Ongoing is set only while playing, so a paused notification can be swiped away.
        builder.mShowWhen = false;
        // Only alert once keeps the frequent re-posts from alerting again.
        template.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        builder.mVisibility = Notification.VISIBILITY_PUBLIC;
        builder.mPriority = Notification.PRIORITY_LOW;
        // Prev, play/pause and next are added in this order, and compactActions refers to them as
        // 0, 1 and 2.
        builder.addAction(R.drawable.ic_bm_prev, "上一首", actionIntent(ACTION_PREV));
        builder.addAction(playing ? R.drawable.ic_bm_pause : R.drawable.ic_bm_play, playing ? "暂停" : "播放", actionIntent(ACTION_TOGGLE));
        builder.addAction(R.drawable.ic_bm_next, "下一首", actionIntent(ACTION_NEXT));
        if (song != null) {
            Bitmap art = ImageLoader.getBitmap(this, song, 320);
            if (art != null) {
                IconCompat largeIcon = new IconCompat(IconCompat.TYPE_BITMAP);
                // Art is requested at 320 px and scaled down only on versions below API 27.
                largeIcon.mObj1 = reduceIfNeeded(art);
                builder.mLargeIcon = largeIcon;
            }
            builder.mSubText = NotificationCompat.Builder.limitCharSequenceLength(song.getAlbum());
        }
        if (session != null) {
            // 媒体样式：折叠视图显示前三个操作
            MediaStyleExtender mediaStyle = new MediaStyleExtender();
            // The session token links the notification to the media session so system media
            // controls can attach to it.
            mediaStyle.sessionToken = session.mImpl.mToken;
            mediaStyle.compactActions = new int[]{0, 1, 2};
            // Attaches the style to the builder and links the builder back to the style.
            if (builder.mStyle != mediaStyle) {
                builder.mStyle = mediaStyle;
                mediaStyle.setBuilder(builder);
            }
        }
        // The style is applied to the compat builder before the platform notification is built; on
        // versions below API 24 the extras are set explicitly, and compat extras are added to the
        // built notification afterwards.
        CompatBuilder compatBuilder = new CompatBuilder(builder);
        NotificationStyle style = compatBuilder.mBuilderCompat.mStyle;
        if (style != null) {
            style.applyToBuilder(compatBuilder);
        }
        Notification.Builder platformBuilder = compatBuilder.platformBuilder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            platformBuilder.setExtras(compatBuilder.mExtras);
        }
        Notification notification = platformBuilder.build();
        if (style != null) {
            Bundle extras = notification.extras;
            if (extras != null) {
                style.addCompatExtras(extras);
            }
        }
        try {
            // While playing, the notification is posted through startForeground, with the
            // media-playback type on API 29 and above; when paused it is only re-posted.
            // stopForeground is called only in onDestroy.
            if (playing) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    startForeground(NOTIFICATION_ID, notification, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } else if (notificationManager != null) {
                // Any exception from posting is swallowed, so a failed post leaves the previous
                // notification in place.
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Scales down preserving aspect ratio to fit both limits, e.g. 640×640 with limits 128×96
     * gives scale min(0.2, 0.15) = 0.15, so 96×96; max(1, …) guards against division by zero.
     */
    private Bitmap reduceIfNeeded(Bitmap input) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return input;
        }
        android.content.res.Resources res = getResources();
        int maxWidth = res.getDimensionPixelSize(R.dimen.bm_widget_art_size);
        int maxHeight = res.getDimensionPixelSize(R.dimen.bm_notification_image_max_height);
        if (input.getWidth() <= maxWidth && input.getHeight() <= maxHeight) {
            return input;
        }
        double scale = Math.min(maxWidth / (double) Math.max(1, input.getWidth()),
                maxHeight / (double) Math.max(1, input.getHeight()));
        return Bitmap.createScaledBitmap(input, (int) Math.ceil(input.getWidth() * scale),
                (int) Math.ceil(input.getHeight() * scale), true);
    }

    /**
     * Each action gets its own request code from its hash; FLAG_IMMUTABLE satisfies the mutability
     * flag that API 31 and above require.
     */
    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(this, PlaybackService.class).setAction(action);
        return PendingIntent.getService(this, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent contentIntent() {
        Intent intent = new Intent(this, PlayerActivity.class);
        // Clear top together with single top brings an existing PlayerActivity to the front
        // instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * New task is required because a service is not an activity context.
     */
    private void openApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Draws up to 20 times to avoid repeating the current index; after 20 draws that all hit it,
     * the current index is returned.
     */
    private int randomIndex() {
        if (queue.size() <= 1) {
            return 0;
        }
        int value = index;
        for (int i = 0; i < 20 && value == index; i++) {
            value = random.nextInt(queue.size());
        }
        return value;
    }

    /**
     * Counts a copied, unmodifiable view of the queue rather than the live list.
     */
    private int queueSize() {
        return snapshot().size();
    }

    private List<Song> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(queue));
    }

    /**
     * Listeners run synchronously on the thread that caused the change, in registration order.
     */
    private void dispatchSong(Song song) {
        for (PlaybackCallback callback : callbacks) {
            callback.onSongChanged(song);
        }
    }

    private void dispatchState(boolean state) {
        for (PlaybackCallback callback : callbacks) {
            callback.onPlayStateChanged(state);
        }
    }

    private void dispatchQueue() {
        for (PlaybackCallback callback : callbacks) {
            callback.onQueueChanged();
        }
    }

    /**
     * Drops the volume by 0.1 every 120 ms: after 9 steps it is about 0.1, the 10th step reaches
     * about 0, then playback pauses, roughly 1.1 seconds in all.
     */
    private void fadeOutAndPause() {
        if (player == null) {
            return;
        }
        // A one-element array lets the repeating runnable change the level it reads on each step.
        final float[] volume = {1f};
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (player == null) {
                    return;
                }
                volume[0] -= 0.1f;
                try {
                    player.setVolume(Math.max(0, volume[0]), Math.max(0, volume[0]));
                } catch (Exception ignored) {
                }
                if (volume[0] > 0.05f) {
                    handler.postDelayed(this, 120);
                } else {
                    // Volume is restored to full after pausing, so the next resume is not silent.
                    pause();
                    try {
                        player.setVolume(1f, 1f);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Returns -1 when no song is current; pause saves this value as the last song.
     */
    private long currentId() {
        Song song = currentSong();
        return song == null ? -1 : song.songId;
    }
}
