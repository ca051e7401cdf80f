/*
 * Shows the song from PlaybackService with a spinning disc, a cover image, a seek slider, time
 * labels and synced lyrics. The activity registers as a playback callback for song and play-state
 * changes. A main-thread Runnable also runs every 300 ms to poll position and duration, move the
 * slider and pick the current lyric line. Cover and lyric loading run on the background threads
 * cover-blur and lyrics through ArtworkLyricTask. Registration and polling start in onResume and
 * stop in onPause, and onDestroy clears the handler and the animator.
 */
package com.welbero;

import util.TimeFormat;

import app.listener.ArtworkLyricTask;
import app.listener.PlayerControlClickListener;
import app.listener.SeekProgressListener;
import app.listener.SeekTrackingListener;
import app.listener.SongDialogListener;

import adapter.ImageLoader;

import collection.LibraryStore;

import dialog.AlertDialogBuilder;

import lyric.LyricParser;

import model.Song;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.welbero.play.PlaybackService;
import com.welbero.ui.LyricsView;

import java.util.ArrayList;

public class PlayerActivity extends base.HostActivity implements PlaybackService.PlaybackCallback {
    public static final int DEFAULT;
    public ImageView coverImage;
    public ImageView discImage;
    public View discOverlay;
    public TextView titleView, artistView, albumView, positionText, durationText;
    public Slider seekBar;
    public ImageView playPauseButton;
    public ImageView modeButton;
    public ImageView favoriteButton;
    public LyricsView lyricsView;
    public ImageView nextButton;
    public View coverContainer;

    /**
     * While true, the ticker leaves the slider's value and range alone, so an ongoing drag is not
     * overwritten.
     */
    public boolean seeking = false;
    /**
     * Id of the song on screen, -1 until showSong sees a song. Each tick compares it with the
     * service's song to detect a change.
     */
    public long currentSongId = -1;

    public PlaybackService player;
    /**
     * Whether this activity is registered as a callback. The ticker checks it so that, when it
     * obtains the service late, it does not register twice.
     */
    public boolean bound = false;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ObjectAnimator rotationAnimator;

    /**
     * Polling loop posted on the main-thread handler; it touches views directly, so it must stay
     * on the main looper.
     */
    public final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // The service may not exist yet, so each tick retries obtaining it and registers this
            // activity once it is found.
            if (player == null) {
                player = PlaybackService.obtain(PlayerActivity.this);
                if (player != null && !bound) { player.addCallback(PlayerActivity.this); bound = true; }
            }
            if (player != null) {
                Song song = player.currentSong();
                // A song change detected by polling refreshes the whole display and the play
                // state, not just the progress.
                if (song != null && song.songId != currentSongId) {
                    showSong(song);
                    updatePlayState(player.isPlaying());
                }
                int pos = player.position(), dur = player.duration();
                // A zero or negative duration leaves the slider untouched. The maximum is set
                // before the value and is kept at least 1000, so a duration of 500 gives a 0 to
                // 1000 range. The position is clamped to the duration.
                if (!seeking && dur > 0) {
                    seekBar.setValueTo(Math.max(1000f, dur));
                    seekBar.setValue(Math.min(pos, dur));
                }
                long positionMs = pos;
                positionText.setText(TimeFormat.formatDuration(positionMs));
                durationText.setText(TimeFormat.formatDuration(dur));
                lyricsView.currentMs = positionMs;
                ArrayList lines = lyricsView.lines;
                // Find the last lyric line whose timestamp has been reached
                int index = -1;
                if (lines != null && !lines.isEmpty()) {
                    int next = 0;
                    // Assumes lines are sorted by time. The scan stops at the first line later
                    // than the position; e.g. times 0, 5000, 9000 at 6000 ms give index 1. Before
                    // the first line the index stays -1.
                    while (next < lines.size() && ((LyricParser.LyricLine) lines.get(next)).time <= positionMs) {
                        index = next;
                        next++;
                    }
                }
                // Redraws when the line index changes, and also on every tick while some line is
                // active so the view sees the new currentMs. Before the first line, an unchanged
                // -1 causes no redraw.
                if (index != lyricsView.currentLine) {
                    lyricsView.currentLine = index;
                    lyricsView.invalidate();
                } else if (index >= 0) {
                    lyricsView.invalidate();
                }
            }
            // Reschedules itself every 300 ms until onPause or onDestroy removes it from the
            // handler.
            handler.postDelayed(this, 300);
        }
    };

    static {
        DEFAULT = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        coverImage = findViewById(R.id.coverImage);
        discImage = findViewById(R.id.discImage);
        discOverlay = findViewById(R.id.discOverlay);
        lyricsView = findViewById(R.id.lyricsView);
        titleView = findViewById(R.id.songTitle);
        artistView = findViewById(R.id.songArtist);
        albumView = findViewById(R.id.songAlbum);
        positionText = findViewById(R.id.positionText);
        durationText = findViewById(R.id.durationText);
        seekBar = findViewById(R.id.seekBar);
        playPauseButton = findViewById(R.id.btnPlayPause);
        modeButton = findViewById(R.id.btnMode);
        favoriteButton = findViewById(R.id.btnFavorite);
        nextButton = findViewById(R.id.btnNext);
        coverContainer = findViewById(R.id.coverContainer);

        // Makes the disc frame square at the computed size before the first layout pass.
        int circleSize = resolveCircleSize();
        View discFrame = findViewById(R.id.discFrame);
        discFrame.getLayoutParams().width = circleSize;
        discFrame.getLayoutParams().height = circleSize;
        discFrame.requestLayout();

        // One full turn every 24 seconds at constant speed, repeated forever; updatePlayState
        // starts, pauses and resumes it.
        rotationAnimator = ObjectAnimator.ofFloat(discImage, "rotation", 0f, 360f);
        rotationAnimator.setDuration(24000);
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());

        findViewById(R.id.btnBack).setOnClickListener(new PlayerControlClickListener(this, 4));

        findViewById(R.id.btnSleep).setOnClickListener(new PlayerControlClickListener(this, 6));
        findViewById(R.id.btnEq).setOnClickListener(new PlayerControlClickListener(this, 7));
        findViewById(R.id.btnQueue).setOnClickListener(new PlayerControlClickListener(this, 8));
        findViewById(R.id.btnMore).setOnClickListener(new PlayerControlClickListener(this, 9));
        findViewById(R.id.btnPrevious).setOnClickListener(new PlayerControlClickListener(this, 10));
        findViewById(R.id.btnLyrics).setOnClickListener(new PlayerControlClickListener(this, 0));

        modeButton.setOnClickListener(new PlayerControlClickListener(this, 1));
        favoriteButton.setOnClickListener(new PlayerControlClickListener(this, 2));
        coverContainer.setOnClickListener(new PlayerControlClickListener(this, 3));

        playPauseButton.setOnClickListener(new PlayerControlClickListener(this, 5));
        nextButton.setOnClickListener(new PlayerControlClickListener(this, 11));

        seekBar.changeListeners.add(new SeekProgressListener(this));
        seekBar.touchListeners.add(new SeekTrackingListener(this));

        // If the service already exists, the activity registers and fills the screen right away;
        // otherwise onResume and the ticker keep trying.
        player = PlaybackService.obtain(this);
        if (player != null) { player.addCallback(this); showSong(player.currentSong()); updatePlayState(player.isPlaying()); }
    }

    /**
     * With a null song, placeholder text is shown and every other field, including currentSongId,
     * keeps its previous value.
     */
    public final void showSong(Song song) {
        if (song == null) {
            titleView.setText("未在播放");
            artistView.setText("从曲库中选择一首歌开始");
            return;
        }
        currentSongId = song.songId;
        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());
        albumView.setText(song.getAlbum());
        durationText.setText(TimeFormat.formatDuration(song.duration));
        // The value goes back to the start first, so it never lies beyond a shorter song's
        // maximum.
        seekBar.setValue(0);
        seekBar.setValueTo(Math.max(1000f, song.duration));
        // Disc art loads at size 640. The cover and the lyric lines are cleared before their
        // background tasks start, so the previous song's content is not shown while they run.
        ImageLoader.displayArt(discImage, song, 640);
        updateFavoriteIcon();

        coverImage.setImageDrawable(null);
        new Thread(new ArtworkLyricTask(this, song, 0), "cover-blur").start();

        lyricsView.setLines(null);
        new Thread(new ArtworkLyricTask(this, song, 1), "lyrics").start();
    }

    /**
     * Swaps the play or pause icon and drives the disc. A paused animation is resumed rather than
     * restarted, so the disc keeps its angle. It is paused only after it has started.
     */
    public final void updatePlayState(boolean playing) {
        playPauseButton.setImageResource(playing ? R.drawable.ic_pause_circle : R.drawable.ic_play_circle);
        if (playing) {
            if (rotationAnimator.isPaused()) rotationAnimator.resume();
            else if (!rotationAnimator.isStarted()) rotationAnimator.start();
        } else if (rotationAnimator.isStarted()) {
            rotationAnimator.pause();
        }
        updateModeIcon();
    }

    /**
     * Caps the disc at 300 dp and leaves 96 dp of horizontal margin. At density 3 on a screen 1080
     * px wide, this gives min(900, 1080 minus 288) = 792 px.
     */
    private int resolveCircleSize() {
        int designPx = 300;
        float density = getResources().getDisplayMetrics().density;
        int maxPx = Math.round(designPx * density);
        int screenPadding = 96;
        int available = getResources().getDisplayMetrics().widthPixels - Math.round(screenPadding * density);
        return Math.min(maxPx, available);
    }

    public final void showSleepTimerDialog() {
        // Five durations plus a final off entry; the sixth label has no matching value in minutes,
        // and SongDialogListener in mode 2 receives the chosen index.
        int[] minutes = {15, 30, 45, 60, 90};
        String[] labels = {"15 分钟", "30 分钟", "45 分钟", "60 分钟", "90 分钟", "关闭定时"};
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.params.title = "睡眠定时";
        builder.items(labels, new SongDialogListener(this, minutes, 2));
        builder.show();
    }

    public final void updateFavoriteIcon() {
        // An id of 0 or less counts as not favorite without asking LibraryStore, which covers the
        // initial -1. The icon switches between filled and hollow with a matching tint.
        boolean favorite = currentSongId > 0 && LibraryStore.getInstance().isFavorite(currentSongId);
        favoriteButton.setImageResource(favorite ? R.drawable.ic_heart_fill : R.drawable.ic_heart_hollow);
        favoriteButton.setColorFilter(Color.parseColor(favorite ? "#E8C87A" : "#F2EEE6"));
    }

    public final void updateModeIcon() {
        PlaybackService controller = player;
        // With no service, the icon assumes loop-all. Shuffle and loop-one get their own icons and
        // every other mode gets the repeat icon, and only sequence mode uses the second tint.
        int mode = controller == null ? PlaybackService.MODE_LOOP_ALL : controller.mode();
        int icon = mode == PlaybackService.MODE_SHUFFLE ? R.drawable.ic_shuffle_play : mode == PlaybackService.MODE_LOOP_ONE ? R.drawable.ic_repeat_one : R.drawable.ic_repeat;
        modeButton.setImageResource(icon);
        modeButton.setColorFilter(Color.parseColor(mode == PlaybackService.MODE_SEQUENCE ? "#9A968E" : "#E8C87A"));
    }

    /**
     * Obtains the service if needed, registers as a callback, refreshes the screen and starts the
     * ticker; onPause undoes the registration and the ticker.
     */
    @Override public final void onResume() {
        super.onResume();
        if(player == null) player = PlaybackService.obtain(this);
        if (player != null) {
            player.addCallback(this);
            bound = true;
            showSong(player.currentSong());
            updatePlayState(player.isPlaying());
        }
        handler.post(progressTicker);
    }
    @Override
    public final void onPause() { 
    	super.onPause(); 
    	if (player != null) player.removeCallback(this); 
    	bound = false;
        handler.removeCallbacks(progressTicker); 
    }
    /**
     * Drops every pending handler message, including the ticker, and cancels the disc animation
     * before the activity goes away.
     */
    @Override
    public final void onDestroy() { handler.removeCallbacksAndMessages(null); rotationAnimator.cancel(); super.onDestroy(); }
    @Override public final void onPlayStateChanged(boolean playing) { updatePlayState(playing); }
    /**
     * The callback carries only the song, so the play state is read from the service to keep the
     * button and the disc in step.
     */
    @Override public final void onSongChanged(Song song) { showSong(song); if (player != null) updatePlayState(player.isPlaying()); }
    @Override public final void onQueueChanged() {}
}
