/*
 * Forwards a long press on a TrackAdapter row to the adapter's listener as onItemLongClick, the
 * same callback the row's more button fires, using the holder's position read at press time.
 */
package adapter;

import android.view.View;

public final class TrackLongClickListener implements View.OnLongClickListener {

    public final TrackAdapter adapter;
    public final TrackAdapter.ViewHolder holder;

    public TrackLongClickListener(TrackAdapter adapter, TrackAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(View view) {
        // getAdapterPosition returns -1 when the row is no longer bound, and the listener receives
        // that value unchanged.
        TrackAdapter.Listener listener = this.adapter.listener;
        if (listener == null) return true;
        // The long press is always consumed, so no click follows it.
        listener.onItemLongClick(holder.getAdapterPosition());
        return true;
    }
}
