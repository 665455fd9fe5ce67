/*
 * Turns on overscroll in every constructor. It then limits how far a touch drag can overscroll
 * vertically, while flings keep the limit the framework passes in.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A list that can be pulled past its ends by up to a fifth of its height and springs back. */
public class OverScrollListView extends ListView {

    public OverScrollListView(Context context) {
        super(context);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    public OverScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only touch drags get the height-based limit. For example, a 1000-pixel-high list can be
        // dragged 200 pixels past either end. Horizontal limits are passed through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, isTouchEvent ? getHeight() / 5 : maxOverScrollY, isTouchEvent);
    }
}
