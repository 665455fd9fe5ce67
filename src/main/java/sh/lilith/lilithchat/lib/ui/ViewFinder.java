package sh.lilith.lilithchat.lib.ui;

import android.util.SparseArray;
import android.view.View;

/**
 * helper method to find view with cache. the cache is a sparse array, stored in a view's tag.
 */
public class ViewFinder {

    private static final int VIEW_FINDER_ID = 0x7f000000;

    /**
     * Caches lookups per root in a SparseArray kept under a tag key; a missing view is cached as
     * null and looked up again on each call.
     */
    public static <T extends View> T findViewCached(View root, int id) {
        SparseArray<View> array = (SparseArray<View>) root.getTag(VIEW_FINDER_ID);
        if (array == null) {
            array = new SparseArray<>(5);
            root.setTag(VIEW_FINDER_ID, array);
        }
        View view = array.get(id);
        if (view == null) {
            view = root.findViewById(id);
            array.put(id, view);
        }
        return (T) view;
    }
}
