/*
 * Shows a list of songs chosen by id, which start() passes in as a title, a subtitle and a long
 * array of ids. onCreate resolves the ids through MusicLibrary.shared and fills the header, the
 * cover and a TrackAdapter. It also highlights the song the PlaybackService is playing. A tap
 * hands a copy of the list to PlaybackService and opens PlayerActivity, and a long tap opens a
 * song options dialog. The play-all and shuffle buttons go through CollectionClickListener to
 * playAll.
 */
package com.welbero;

import adapter.ImageLoader;
import adapter.TrackAdapter;

import app.listener.CollectionClickListener;
import app.listener.SongDialogListener;

import collection.LibraryStore;
import collection.MusicLibrary;

import model.Song;

import dialog.AlertDialogBuilder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.play.PlaybackService;

import java.util.ArrayList;
import java.util.Collections;

public class CollectionActivity extends base.HostActivity implements TrackAdapter.Listener {
    public static final int DEFAULT;
    public TrackAdapter adapter;
    public TextView subtitleView;
    public TextView titleView;
    public final ArrayList<Song> songs = new ArrayList<>();
    public View coverView;

    static {
        DEFAULT = 0;
    }

    /**
     * The boxed ids are copied into a long[] because the Intent extra carries a primitive array; a
     * null element would throw NullPointerException on unboxing.
     */
    public static void start(MainActivity main, String title, String subtitle, ArrayList<Long> ids) {
        long[] idArray = new long[ids.size()];
        for (int i = 0; i < idArray.length; i++) { idArray[i] = ids.get(i); }
        Intent intent = new Intent(main, CollectionActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        intent.putExtra("ids", idArray);
        main.startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        String title = getIntent().getStringExtra("title");
        String subtitle = getIntent().getStringExtra("subtitle");
        long[] ids = getIntent().getLongArrayExtra("ids");

        titleView = findViewById(R.id.albumTitle);
        subtitleView = findViewById(R.id.albumSub);
        coverView = findViewById(R.id.albumCover);

        // A null title extra falls back to a default label and a null subtitle to empty text. The
        // subtitle is replaced below by the song count anyway.
        titleView.setText(title != null ? title : "歌曲");
        subtitleView.setText(subtitle != null ? subtitle : "");

        findViewById(R.id.backButton).setOnClickListener(new CollectionClickListener(this, 0));

        ArrayList<Long> idList = new ArrayList<>();
        // A null ids extra leaves the list empty, so no songs are looked up and the empty state is
        // shown.
        if (ids != null) for (long id : ids) idList.add(id);

        songs.addAll(MusicLibrary.shared.getTracksByIds(idList));

        subtitleView.setText(songs.size() + " 首歌曲");
        // The first song's art becomes the cover at size 240. With no songs, a disc icon is shown
        // and the empty view replaces the list, although the adapter is still set up below.
        if (!songs.isEmpty()) {
            ImageLoader.displayArt((ImageView) coverView, songs.get(0), 240);
        } else {
            ((ImageView) coverView).setImageResource(R.drawable.ic_disc);
            findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            findViewById(R.id.songList).setVisibility(View.GONE);
        }

        RecyclerView list = findViewById(R.id.songList);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TrackAdapter(this);
        adapter.setItems(songs);
        list.setAdapter(adapter);

        findViewById(R.id.btnPlayAll).setOnClickListener(new CollectionClickListener(this, 1));
        findViewById(R.id.btnShuffle).setOnClickListener(new CollectionClickListener(this, 2));

        PlaybackService service = PlaybackService.peek();
        Song current = service == null ? null : service.currentSong();
        // When no service exists or nothing is playing, -1 is passed as the selected id.
        adapter.setSelectedId(current == null ? -1L : current.songId);
    }

    @Override
    public final void onItemClick(int index) {
        // Out-of-range indices are ignored. The queue is a new list, so later changes to songs do
        // not alter what the service was given.
        if (index < 0 || index >= songs.size()) return;
        PlaybackService.play(this, new ArrayList<>(songs), index);
        startActivity(new Intent(this, PlayerActivity.class));
    }

    @Override
    public final void onItemLongClick(int index) {
        if (index < 0 || index >= songs.size()) return;
        Song song = songs.get(index);
        // The second entry changes its label with the song's current favorite state;
        // SongDialogListener in mode 0 receives the chosen index.
        String[] items = {"下一首播放", LibraryStore.getInstance().isFavorite(song.songId) ? "取消收藏" : "收藏", "添加到歌单", "歌曲信息"};
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.params.title = song.getTitle();
        builder.items(items, new SongDialogListener(this, song, 0));
        builder.show();
    }

    /**
     * An empty list only shows a toast. Shuffle works on a copy, so the on-screen order stays as
     * it is, and shuffle mode is set only if a service instance already exists. Playback starts at
     * index 0 of the queue, which after shuffling is a random song.
     */
    public final void playAll(boolean shuffle) {
        if (songs.isEmpty()) { Toast.makeText(this, "这里还没有歌曲", Toast.LENGTH_SHORT).show(); return; }
        ArrayList<Song> queue = new ArrayList<>(songs);
        if (shuffle) {
            Collections.shuffle(queue);
            PlaybackService service = PlaybackService.peek();
            if (service != null) service.setMode(PlaybackService.MODE_SHUFFLE);
        }
        PlaybackService.play(this, queue, 0);
        startActivity(new Intent(this, PlayerActivity.class));
    }
}
