package adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.listener.MainDataListener;
import collection.MusicLibrary;
import com.welbero.CollectionActivity;
import com.welbero.MainActivity;
import model.Song;

import java.util.ArrayList;

// Click listener for TrackAdapter rows and more buttons and for CollectionAdapter cards.
public final class ItemClickListener implements View.OnClickListener {

    // 0: track row click, 1: track more button, otherwise: collection card click
    public final int mode;
    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder holder;

    public ItemClickListener(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                TrackAdapter.Listener listener = ((TrackAdapter) adapter).listener;
                // The listener gets the position at click time, not at bind time.
                if (listener != null) listener.onItemClick(holder.getAdapterPosition());
                break;
            }

            case 1: {
                TrackAdapter.Listener listener = ((TrackAdapter) adapter).listener;
                // The more button goes to the same callback as a long press on the row.
                if (listener != null) listener.onItemLongClick(holder.getAdapterPosition());
                break;
            }

            default: {
                CollectionAdapter.Listener listener = ((CollectionAdapter) adapter).listener;
                if (listener != null) {
                    int cardPosition = holder.getAdapterPosition();
                    // Assumes the listener is a MainDataListener whose activity is a MainActivity;
                    // anything else throws ClassCastException.
                    MainActivity activity = (MainActivity) ((MainDataListener) listener).activity;
                    // A negative position does nothing.
                    if (cardPosition >= 0) {
                        // The card is read from MainActivity's categoryAdapter, not from this
                        // adapter's list.
                        MusicLibrary.SearchFilter filter = activity.categoryAdapter.items.get(cardPosition);
                        // The "new" card opens the create playlist dialog.
                        if ("__new__".equals(filter.key)) {
                            activity.showCreatePlaylistDialog();
                        }
                        // Any other card opens CollectionActivity with the card's song ids.
                        else {
                            // songIds wins when nonempty and is copied, so CollectionActivity
                            // never gets the card's own list.
                            ArrayList cardIds = filter.songIds;
                            // The toast shows only when both lists are empty.
                            if (!cardIds.isEmpty() || !filter.songs.isEmpty()) {
                                ArrayList ids;
                                if (!cardIds.isEmpty()) {
                                    ids = new ArrayList(filter.songIds);
                                } else {
                                    // No id list: collect the ids of the card's songs.
                                    ArrayList<Song> songs = filter.songs;
                                    ids = new ArrayList<>();
                                    int j = 0;
                                    while (true) {
                                        if (j >= songs.size()) break;
                                        // Each songId is boxed to a Long for the list.
                                        ids.add(songs.get(j).songId);
                                        j++;
                                    }
                                }
                                String title = filter.title;
                                String subtitle = filter.subtitle;
                                CollectionActivity.start(activity, title, subtitle, ids);
                            }
                            // An empty card only shows a toast.
                            else {
                                activity.showToast("这里还没有歌曲");
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
