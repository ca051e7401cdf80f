package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welbero.R;
import util.TimeFormat;
import model.Song;

import java.util.ArrayList;
import java.util.List;

// Song list adapter; the current song is highlighted.
public final class TrackAdapter extends RecyclerView.Adapter {

    public interface Listener {
        void onItemClick(int position);
        void onItemLongClick(int position);
    }

    public final ArrayList<Song> items = new ArrayList<>();
    public final Listener listener;
    /**
     * Starts at -1, so no row is highlighted until setSelectedId is called, unless a song has id
     * -1.
     */
    public long selectedId = -1;  // songId of the current song

    public TrackAdapter(Listener listener) {
        this.listener = listener;
    }

    public final void setItems(List<Song> list) {
        this.items.clear();
        if (list != null) {
            this.items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Refreshes only on a change; a full refresh covers both the old and the new current row.
     */
    public final void setSelectedId(long songId) {
        if (this.selectedId != songId) {
            this.selectedId = songId;
            notifyDataSetChanged();
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // items must hold only Song objects; any other type throws ClassCastException here.
        Song song = this.items.get(position);

        // ==== Song Text ====
        holder.titleView.setText(song.getTitle());
        // Second line: artist · album
        holder.artistView.setText(song.getArtist() + " · " + song.getAlbum());
        // Duration
        holder.durationView.setText(TimeFormat.formatDuration(song.duration));

        // ==== Album Cover ====
        // Sampled for a 160px cover.
        ImageLoader.displayArt(holder.cover, song, 160);

        // ==== Current song (color + icon) ====
        boolean isCurrent = song.songId == this.selectedId;
        // New listeners are made on each bind; they hold the holder and read its position only
        // when clicked.
        View itemView = holder.itemView;
        int textColorRes = isCurrent ? R.color.primaryDark : R.color.textPrimary;
        // Both branches set a color, so a recycled row does not keep the highlight.
        holder.titleView.setTextColor(itemView.getResources().getColor(textColorRes));
        // GONE frees the icon's space on rows that are not current.
        holder.playingIcon.setVisibility(isCurrent ? View.VISIBLE : View.GONE);

        // Tap on the row: item click.
        itemView.setOnClickListener(new ItemClickListener(this, holder, 0));
        // Long press on the row: item long click.
        itemView.setOnLongClickListener(new TrackLongClickListener(this, holder));
        // More button: item long click.
        holder.moreButton.setOnClickListener(new ItemClickListener(this, holder, 1));
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    // Song row: cover, title, artist · album, duration, more button and playing icon.
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView cover;        // Cover
        public final TextView titleView;     // Song name
        public final TextView artistView;    // Artist · album line
        public final TextView durationView;  // Duration
        public final ImageView moreButton;   // More button
        public final ImageView playingIcon;  // Shown for the current song

        public ViewHolder(View itemView) {
            super(itemView);
            this.cover = itemView.findViewById(R.id.ivTrackCover);
            this.titleView = itemView.findViewById(R.id.tvTitle);
            this.artistView = itemView.findViewById(R.id.tvArtistAlbum);
            this.durationView = itemView.findViewById(R.id.tvDuration);
            this.moreButton = itemView.findViewById(R.id.ivMore);
            this.playingIcon = itemView.findViewById(R.id.ivPlaying);
        }
    }
}
