package androidx.recyclerview.widget;

import android.content.Context;

// Stand-in for AndroidX LinearLayoutManager (served only as an AAR): a vertical list, which the
// RecyclerView stand-in's row container already is.
public class LinearLayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
