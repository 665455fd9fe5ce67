/*
 * Keeps horizontal drags from reaching the list, so it only scrolls vertically, and reports
 * vertical drags up or down to an optional listener. A down event records the anchor point. Each
 * move compares its distance from the anchor with touchSlop, and once a direction is chosen the
 * anchor moves to the current point, so later moves are measured step by step.
 */
package sh.lilith.lilithchat.common.ui;

import android.view.MotionEvent;

import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.ui.OverScrollListView;

public class VerticalOnlyListView extends OverScrollListView {

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final float nextX = ev.getX();
        final float nextY = ev.getY();
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.downX = nextX;
                this.downY = nextY;
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(nextX, nextY);
                // State 1 is set when x passes the slop and x exceeds y; such moves are
                // consumed and never reach the superclass.
                if (this.scrollState == 1) {
                    Logger.log("it is xy move >>> ");
                    return true;
                }
                break;

        }
        return super.onTouchEvent(ev);
    }

    private float downX;
    private int touchSlop;
    private float downY;
    /**
     * 0 before any move has been classified, 1 for horizontal, 2 for vertical. A new down event
     * does not reset it, so it keeps the last drag's value until a move decides again.
     */
    private int scrollState;

    private void handleMove(float nextX, float nextY) {
        // Distances are truncated to whole pixels before they are compared with touchSlop.
        int xDistance = (int) Math.abs(nextX - this.downX);
        int yDistance = (int) Math.abs(nextY - this.downY);
        boolean xMoved = xDistance > touchSlop;
        boolean yMoved = yDistance > touchSlop;
        // A tie, or a move below the slop on both axes, changes nothing and leaves the state and
        // anchor as they were. With slop 8, dx 10 and dy 4 counts as horizontal and sets state 1.
        if (xMoved && xDistance > yDistance) {
            scrollState = 1;
            downX = nextX;
            downY = nextY;
        } else if (yMoved) {
            scrollState = 2;
            if (this.scrollListener != null) {
                // A positive y delta means the finger moved down. yMoved already ensures the
                // delta's size exceeds the slop, so with slop 8 a delta of 12 reports onScrollDown
                // and -12 reports onScrollUp.
                if ((nextY - this.downY) > touchSlop) {
                    this.scrollListener.onScrollDown();
                } else {
                    this.scrollListener.onScrollUp();
                }
            }

            downX = nextX;
            downY = nextY;
        }
    }

    private VerticalScrollListener scrollListener;

    public interface VerticalScrollListener {
        void onScrollDown();

        void onScrollUp();
    }

    protected VerticalOnlyListView() {
        super(null);
    }

    public void setOnVerticalScrollListener(VerticalScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
