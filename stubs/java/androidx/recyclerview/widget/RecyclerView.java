package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

// Stand-in for AndroidX RecyclerView (served only as an AAR): a ScrollView holding a LinearLayout
// with one row per adapter item. Rows are made by the adapter's onCreateViewHolder and all bound
// at once; notifyDataSetChanged() on the attached adapter binds them again, adding or removing rows
// to match getItemCount().
public class RecyclerView extends ScrollView {

    private final LinearLayout rows;
    // Holders of the attached adapter, in row order.
    private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // The rows are always vertical, as a LinearLayoutManager lays them out.
    public void setLayoutManager(LinearLayoutManager layout) {
    }

    // Rows never animate here, so there is no animator to set.
    public void setItemAnimator(ItemAnimator animator) {
    }

    /**
     * Detaches the previous adapter (its refreshes no longer reach this view), drops its rows and
     * builds and binds a row for every item of the new one.
     */
    public void setAdapter(Adapter newAdapter) {
        if (adapter != null && adapter.mObservable.list == this) adapter.mObservable.list = null;
        for (ViewHolder holder : holders) holder.position = -1;
        holders.clear();
        rows.removeAllViews();
        adapter = newAdapter;
        if (newAdapter != null) {
            newAdapter.mObservable.list = this;
            refresh();
        }
    }

    // Makes the rows match the adapter's count, then binds each row to its position.
    void refresh() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder extra = holders.remove(holders.size() - 1);
            extra.position = -1;
            rows.removeView(extra.itemView);
        }
        while (holders.size() < count) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holders.add(holder);
            rows.addView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            ViewHolder holder = holders.get(i);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
    }

    public abstract static class Adapter {
        // Refreshes the list the adapter is attached to.
        private final AdapterDataObservable mObservable = new AdapterDataObservable();

        // Creates the holder of one row.
        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }
    }

    public static final class AdapterDataObservable {
        // The list showing the adapter, or null while it is not attached.
        RecyclerView list;

        // Rebinds every row of the attached list; does nothing while detached.
        public void notifyChanged() {
            if (list != null) list.refresh();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        // The row's adapter position, or -1 while the holder is not bound.
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class ItemAnimator {}
}
