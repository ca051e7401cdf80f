package androidx.recyclerview.widget;

import android.content.Context;
import android.widget.LinearLayout;

// Stand-in for AndroidX LinearLayoutManager (served only as an AAR): carries the orientation that
// RecyclerView gives its row container (1 = vertical, as in LinearLayout).
public class LinearLayoutManager {

    final int orientation;

    public LinearLayoutManager(Context context) {
        this.orientation = LinearLayout.VERTICAL;
    }
}
