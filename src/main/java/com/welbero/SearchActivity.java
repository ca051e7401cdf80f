/*
 * Searches the music library as the user types and lists matching songs through a TrackAdapter.
 * Each text change lower-cases the trimmed query with the default locale and keeps every song
 * whose title, artist or album contains it. An empty query clears the list and hides the empty
 * view. A tap plays the results from the tapped song and closes the search, and a long tap queues
 * that song next.
 */
package com.welbero;

import app.listener.SearchClickListener;

import adapter.TrackAdapter;

import collection.MusicLibrary;

import common.DelayedAction;

import model.Song;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welbero.play.PlaybackService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchActivity extends base.HostActivity implements TrackAdapter.Listener {
    public static final int DEFAULT;
    public TrackAdapter resultAdapter;
    public View emptyView;
    public EditText searchInput;

    static {
        DEFAULT = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchInput = findViewById(R.id.searchInput);
        emptyView = findViewById(R.id.searchEmpty);
        RecyclerView list = findViewById(R.id.songList);
        list.setLayoutManager(new LinearLayoutManager(this));
        resultAdapter = new TrackAdapter(this);
        list.setAdapter(resultAdapter);

        findViewById(R.id.backButton).setOnClickListener(new SearchClickListener(this, 0));
        findViewById(R.id.btnClear).setOnClickListener(new SearchClickListener(this, 1));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                String query = s.toString().trim();
                // Whitespace-only input counts as empty, so the no-results view never shows before
                // something is typed.
                if (query.isEmpty()) {
                    resultAdapter.setItems(null);
                    emptyView.setVisibility(View.GONE);
                    return;
                }
                MusicLibrary library = MusicLibrary.shared;
                String needle = query.trim().toLowerCase(Locale.getDefault());
                List<Song> matches = new ArrayList<>();
                if (!needle.isEmpty()) {
                    // Match the query against title, artist and album, ignoring case
                    for (Song song : library.getTracks()) {
                        // Substring match: the query Rock becomes rock and matches an album named
                        // Classic Rock.
                        if (song.getTitle().toLowerCase(Locale.getDefault()).contains(needle)
                                || song.getArtist().toLowerCase(Locale.getDefault()).contains(needle)
                                || song.getAlbum().toLowerCase(Locale.getDefault()).contains(needle)) {
                            matches.add(song);
                        }
                    }
                }
                // The empty view appears only when a non-empty query matched nothing.
                resultAdapter.setItems(matches);
                emptyView.setVisibility(matches.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });

        // Runs DelayedAction in mode 6 with this activity 200 ms after creation, posted through
        // the input view.
        searchInput.postDelayed(new DelayedAction(6, this), 200);
    }

    @Override
    public final void onItemClick(int position) {
        // Copies the adapter's current items, so the queue given to the service does not change
        // with later searches. The range check rejects a stale position.
        ArrayList<Song> searchList = new ArrayList<>(resultAdapter.items);
        if (position < 0 || position >= searchList.size()) return;
        PlaybackService.play(this, searchList, position);
        startActivity(new Intent(this, PlayerActivity.class));
        // Finishing removes search from the back stack, so going back from the player skips it.
        finish();
    }

    @Override
    public final void onItemLongClick(int position) {
        // Same copy and range check as a tap, but the song is queued rather than played at once.
        ArrayList<Song> searchList = new ArrayList<>(resultAdapter.items);
        if (position < 0 || position >= searchList.size()) return;
        Song song = searchList.get(position);
        PlaybackService player = PlaybackService.obtain(this);
        // Queues the song after the current one, and says so, only when a service instance is
        // available.
        if (player != null) {
            player.addNext(song);
            Toast.makeText(this, "已加入下一首", Toast.LENGTH_SHORT).show();
        }
    }
}
