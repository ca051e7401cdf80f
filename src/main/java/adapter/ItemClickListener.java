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
    public final int position;
    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder holder;

    public ItemClickListener(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int position) {
        this.position = position;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        RecyclerView.ViewHolder h = holder;
        RecyclerView.Adapter c = adapter;
        int i = position;

        switch (i) {
            case 0: {
                TrackAdapter.Listener listener = ((TrackAdapter) c).listener;
                // The listener gets the position at click time, not at bind time.
                if (listener != null) listener.onItemClick(((TrackAdapter.ViewHolder) h).getAdapterPosition());
                break;
            }

            case 1: {
                TrackAdapter.Listener listener = ((TrackAdapter) c).listener;
                // The more button goes to the same callback as a long press on the row.
                if (listener != null) listener.onItemLongClick(((TrackAdapter.ViewHolder) h).getAdapterPosition());
                break;
            }

            default: {
                CollectionAdapter.Listener listener = ((CollectionAdapter) c).listener;
                if (listener != null) {
                    int cardPosition = ((CollectionAdapter.ViewHolder) h).getAdapterPosition();
                    // Assumes the listener is a MainDataListener whose activity is a MainActivity;
                    // anything else throws ClassCastException.
                    MainActivity pageRecord = (MainActivity) ((MainDataListener) listener).activity;
                    // A negative position does nothing.
                    if (cardPosition >= 0) {
                        // The card is read from MainActivity's categoryAdapter, not from this
                        // adapter's list.
                        MusicLibrary.SearchFilter filter = (MusicLibrary.SearchFilter) pageRecord.categoryAdapter.items.get(cardPosition);
                        // The "new" card opens the create playlist dialog.
                        if ("__new__".equals(filter.query)) {
                            pageRecord.showCreatePlaylistDialog();
                        }
                        // Any other card opens CollectionActivity with the card's song ids.
                        else {
                            // excludedIds wins when nonempty and is copied, so CollectionActivity
                            // never gets the card's own list.
                            ArrayList include = filter.excludedIds;
                            // The toast shows only when both lists are empty.
                            if (!include.isEmpty() || !filter.includedIds.isEmpty()) {
                                ArrayList exclude;
                                if (!include.isEmpty()) {
                                    exclude = new ArrayList(filter.excludedIds);
                                } else {
                                    // No id list: collect the ids of the card's songs.
                                    ArrayList included = filter.includedIds;
                                    exclude = new ArrayList<>();
                                    int j = 0;
                                    while (true) {
                                        if (j >= included.size()) break;
                                        // Each songId is boxed to a Long for the list.
                                        Long longVal = ((Song) included.get(j)).songId;
                                        exclude.add(longVal);
                                        j++;
                                    }
                                }
                                String title = filter.artist;
                                String subtitle = filter.album;
                                CollectionActivity.start(pageRecord, title, subtitle, exclude);
                            }
                            // An empty card only shows a toast.
                            else {
                                pageRecord.showToast("这里还没有歌曲");
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
