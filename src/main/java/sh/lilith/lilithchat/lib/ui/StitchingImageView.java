/*
 * setImagesData rebuilds the child ImageViews from the adapter, at most nine of them. The child
 * count chooses one, two or three columns. onMeasure gives every child the same square cell, sized
 * from the measured width. onLayout places the cells as a grid centred vertically, and centres a
 * short last row horizontally.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/** Up to nine images stitched into one square grid (a channel's member avatars). */
public class StitchingImageView extends ViewGroup {
    private static final int MAX = 9;
    private ImageLoader<String> adapter;

    public StitchingImageView(Context context) {
        super(context);
    }

    public StitchingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ImageLoader<String> adapter) {
        this.adapter = adapter;
    }

    public void setImagesData(List<String> urls) {
        removeAllViews();
        // Old children are removed first, so a missing adapter or a null list leaves the view
        // empty.
        if (adapter == null || urls == null) {
            return;
        }
        for (int i = 0; i < urls.size() && i < MAX; i++) {
            ImageView view = adapter.createImageView(getContext());
            addView(view);
            adapter.display(getContext(), view, urls.get(i));
        }
    }

    private int columns() {
        // 1 image uses one column, 2 to 4 use two, and 5 to 9 use three.
        return getChildCount() <= 1 ? 1 : getChildCount() <= 4 ? 2 : 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The cell comes from the width alone, so children are square even if the height differs.
        // With no children, columns is 1 and the loop does nothing.
        int cell = getMeasuredWidth() / columns();
        int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = columns();
        int cell = (r - l) / columns;
        int rows = (getChildCount() + columns - 1) / columns;
        // For example, 3 images at 200 by 200 give 2 columns, a 100 cell and 2 rows, so top is 0.
        // Image 2 lands alone in row 1, and inRow 1 puts its left edge at 50.
        int top = ((b - t) - rows * cell) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            int row = i / columns;
            // A short last row is centred.
            int inRow = Math.min(columns, getChildCount() - row * columns);
            int left = ((r - l) - inRow * cell) / 2 + (i % columns) * cell;
            getChildAt(i).layout(left, top + row * cell, left + cell, top + row * cell + cell);
        }
    }
}
