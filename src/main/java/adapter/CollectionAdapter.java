package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.listener.MainDataListener;
import collection.MusicLibrary;
import com.welbero.R;
import model.Song;

import java.util.ArrayList;
import java.util.List;

// Collection cards shown in MainActivity.
// A card with a nonzero drawable shows that icon tinted; otherwise it shows the cover of its first song.
// Tapping a card is handled by ItemClickListener.
public final class CollectionAdapter extends RecyclerView.Adapter {

    public interface Listener {}

    /**
     * Holds MusicLibrary.SearchFilter items: a title, a subtitle, iconRes a drawable id, songs the
     * card's Song objects.
     */
    public final ArrayList<MusicLibrary.SearchFilter> items = new ArrayList<>();
    public final Listener listener;

    public CollectionAdapter(MainDataListener listener) {
        this.listener = listener;
    }

    /**
     * A null list leaves the cards empty.
     */
    public final void setItems(List<MusicLibrary.SearchFilter> list) {
        this.items.clear();
        if (list != null) this.items.addAll(list);
        notifyDataSetChanged(); // Refresh all cards
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        MusicLibrary.SearchFilter item = this.items.get(position);

        holder.titleView.setText(item.title);
        holder.subtitleView.setText(item.subtitle);
        // A nonzero iconRes is used directly as a drawable resource id.
        if (item.iconRes != 0) {
            // Icon card: padded drawable tinted with primaryDark.
            holder.cover.setImageResource(item.iconRes);
            int pad = dpToPx(holder.itemView);
            holder.cover.setPadding(pad, pad, pad, pad);
            holder.cover.setColorFilter(holder.itemView.getResources().getColor(R.color.primaryDark));
            // A cover load still pending for this holder must not replace the icon.
            holder.cover.setTag(null);
        } else {
            // Song card: cover of the first song, or the placeholder if there is none.
            final ArrayList<Song> songs = item.songs;
            // Holders are recycled, so the tint and padding left by an icon card, and the tag of a
            // pending cover load, are cleared before a cover or the placeholder is shown.
            holder.cover.setColorFilter(null);
            holder.cover.setPadding(0, 0, 0, 0);
            holder.cover.setTag(null);
            if (!songs.isEmpty()) {
                // 200px differs from the 160px track rows, so cards and rows keep separate cache
                // entries.
                ImageLoader.displayArt(holder.cover, songs.get(0), 200);
            } else {
                holder.cover.setImageResource(ImageLoader.placeholderRes);
            }
        }

        // Tapping the card is forwarded to MainActivity
        holder.itemView.setOnClickListener(new ItemClickListener(this, holder, 2));
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    // 14dp in pixels, used as icon padding
    public static int dpToPx(View host) {
        // Example: density 2.0 gives 28 px; 2.75 gives 38.5, rounded to 39.
        return Math.round(14 * host.getResources().getDisplayMetrics().density);
    }

    // Collection card: cover + title + subtitle.
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView cover;
        public final TextView titleView;
        public final TextView subtitleView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.cover = itemView.findViewById(R.id.ivCover);
            this.titleView = itemView.findViewById(R.id.tvArtistName);
            this.subtitleView = itemView.findViewById(R.id.tvAlbumCount);
        }
    }
}
