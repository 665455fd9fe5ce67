/*
 * Turns the compound drawables of an EditText into click targets. Callers enable sides with
 * setDirectionEnable and register a DrawableClickListener. onTouchEvent then checks each enabled
 * side in index order 0 to 3, the order of getCompoundDrawables (left, top, right, bottom). A down
 * event that lands on an enabled drawable is consumed so the field does not take the touch. The
 * matching up event is handed to the listener, and its return value becomes the result of
 * onTouchEvent.
 */
package sh.lilith.lilithchat.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;

public class DrawableEditText extends EditText {
    public DrawableEditText(Context context) {
        super(context);
    }

    public DrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableEditText(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private DrawableClickListener clickListener;
    /**
     * Side indexes that may report clicks. Duplicates collapse in the set and nothing ever removes
     * an entry, so a side stays enabled once added.
     */
    private final Set<Integer> directionFlags = new HashSet<>();

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Values are getCompoundDrawables indexes: 0 left, 1 top, 2 right, 3 bottom. Other values are
     * stored but never matched, and a null varargs array is ignored.
     */
    public void setDirectionEnable(int... directions) {
        if(directions!=null) {
            for (int i : directions) {
                directionFlags.add(i);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener every touch takes the normal EditText path, so enabling sides on its
        // own changes nothing.
        if(clickListener==null || event==null) {
            return super.onTouchEvent(event);
        }
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            // Consuming the down event stops the text field from handling a press that began on an
            // icon.
            for (int i = 0; i <= 3; i++) {
                if(isTouchOnDrawable(x, y, i, getCompoundDrawables()[i])) {
                    // Consume event
                    return true;
                }
            }
        }
        else if (action == MotionEvent.ACTION_UP) {
            // The first enabled side whose area contains the lift point wins. Where areas overlap,
            // such as the top strip and the left strip near their corner, the lower index gets the
            // click.
            for (int i = 0; i <= 3; i++) {
                if (isTouchOnDrawable(x, y, i, getCompoundDrawables()[i])) {
                    return clickListener.onDrawableClick(this, i, getCompoundDrawables()[i]);
                }
            }
        }

        return super.onTouchEvent(event);
    }

    private boolean isTouchOnDrawable(final float x, final float y,
                                      final int direction, Drawable drawable) {
        // Each hit area is a strip along one edge that spans the whole view in the other axis. Its
        // depth is the edge padding plus the drawable's intrinsic size plus the compound padding.
        // For example, left padding 16, a 24 pixel icon and padding 8 make touches with x from 0
        // to 48 count as side 0.
        if (drawable == null || !directionFlags.contains(direction)) {
            return false;
        }

        switch (direction) {
            case 0:
                if (x >= 0
                    && x <= getPaddingLeft()+drawable.getIntrinsicWidth()+getCompoundDrawablePadding()
                    && y >= 0 && y <= getMeasuredHeight()) {
                    return true;
                }

                break;

            case 1:
                if(x >= 0 && x <= getMeasuredWidth()
                    && y>=0
                    && y<=getPaddingTop()+drawable.getIntrinsicHeight()+getCompoundDrawablePadding()) {
                    return true;
                }
                break;

            case 2:
                if (x >= getMeasuredWidth() - getPaddingRight()
                        - drawable.getIntrinsicWidth()-getCompoundDrawablePadding()
                        && x <= getMeasuredWidth()
                        && y >= 0 && y <= getMeasuredHeight()) {
                    return true;
                }
                break;

            case 3:
                if(x>=0 && x<=getMeasuredWidth()
                    && y>=getMeasuredHeight()-getPaddingBottom()-drawable.getIntrinsicHeight()-getCompoundDrawablePadding()
                    && y<=getMeasuredHeight()) {
                    return true;
                }
                break;
        }

        return false;
    }

    public interface DrawableClickListener {

        /**
         * The returned value is passed back from onTouchEvent for the up event. direction is the
         * side index, 0 to 3.
         */
        public boolean onDrawableClick(View view, int direction, Drawable drawable);

    }
}
