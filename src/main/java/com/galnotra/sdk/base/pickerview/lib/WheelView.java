/*
 * Draws and drives a scrolling picker. currentItem is the settled index and scrollOffset is the
 * drag distance past it in pixels, and onDraw places every row from these two values. Touch
 * changes only scrollOffset; on release, setCurrentItem turns it into whole rows and zeroes it.
 */
package com.galnotra.sdk.base.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galnotra.sdk.ArrayWheelAdapter;
import com.galnotra.sdk.OnItemSelectedListener;

/**
 * A vertical picker wheel: the selected item sits in the middle between two divider lines, the items
 * around it above and below. Dragging moves the wheel; on release it settles on the nearest item and tells
 * the listener.
 */
public class WheelView extends View {
    public enum DividerType {
        FILL, WRAP
    }

    /**
     * Rows that the measured height holds; onDraw paints one extra row above and one below so rows
     * sliding in are drawn while partly visible.
     */
    private static final int VISIBLE_ITEMS = 7;

    private final Paint paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintDivider = new Paint();
    private ArrayWheelAdapter adapter;
    private OnItemSelectedListener listener;
    private DividerType dividerType = DividerType.FILL;
    private float lineSpacingMultiplier = 1.6f;
    private String label;
    private boolean cyclic = true;
    private boolean isOptions;
    private boolean textVisible = true;
    /**
     * Index of the centred item, kept in 0..count-1 by setCurrentItem, and 0 for an empty adapter.
     */
    private int currentItem;
    /**
     * Pixels dragged since the last settle; positive when the finger moves up, which brings later
     * items toward the centre.
     */
    private float scrollOffset;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        // 16 scaled pixels, so the size follows the font scale; with a scaledDensity of 2 it is 32
        // px.
        setTextSize((int) (16 * density));
        paintOuter.setColor(0xFFA8A8A8);
        paintCenter.setColor(0xFF2A2A2A);
        paintDivider.setColor(0xFFD5D5D5);
        paintOuter.setTextAlign(Paint.Align.CENTER);
        paintCenter.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(ArrayWheelAdapter adapter) {
        this.adapter = adapter;
        // A new adapter always starts at item 0, dropping any earlier selection or drag.
        currentItem = 0;
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        int count = itemCount();
        // Clamped, not wrapped, even on a cyclic wheel: with 5 items, 9 gives 4 and -2 gives 0.
        currentItem = count == 0 ? 0 : Math.max(0, Math.min(item, count - 1));
        scrollOffset = 0;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** In an options picker the label is drawn after the centre item only. */
    public void setIsOptions(boolean isOptions) {
        this.isOptions = isOptions;
    }

    public void setTextSize(int size) {
        paintOuter.setTextSize(size);
        paintCenter.setTextSize(size);
        requestLayout();
    }

    public void setTextColorOut(int color) {
        paintOuter.setColor(color);
        invalidate();
    }

    public void setTextColorCenter(int color) {
        paintCenter.setColor(color);
        invalidate();
    }

    public void setDividerColor(int color) {
        paintDivider.setColor(color);
        invalidate();
    }

    public void setDividerType(DividerType type) {
        dividerType = type;
        invalidate();
    }

    public void setLineSpacingMultiplier(float multiplier) {
        if (multiplier > 0) {
            lineSpacingMultiplier = multiplier;
            requestLayout();
        }
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setTypeface(Typeface font) {
        paintOuter.setTypeface(font);
        paintCenter.setTypeface(font);
        invalidate();
    }

    /** Whether the label is drawn at all. */
    public void setTextVisible(Boolean visible) {
        textVisible = visible == null || visible;
        invalidate();
    }

    private int itemCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private float itemHeight() {
        // For example, 32 px text with the default 1.6 gives rows 51.2 px high.
        return paintCenter.getTextSize() * lineSpacingMultiplier;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int length = adapter == null ? ArrayWheelAdapter.DEFAULT_LENGTH : adapter.getMaximumLength();
        // Leaves room for the longest item plus two more digits, using the width of "0" as the
        // unit.
        int width = (int) (paintCenter.measureText("0") * (length + 2));
        // With 51.2 px rows this asks for 358 px, and resolveSize then lets the parent's spec cap
        // or fix it.
        int height = (int) (itemHeight() * VISIBLE_ITEMS);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = itemCount();
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        float top = centerY - h / 2;
        // WRAP insets each line by a quarter of the width, so the line spans the middle half.
        float left = dividerType == DividerType.FILL ? 0 : getWidth() / 4f;
        canvas.drawLine(left, top, getWidth() - left, top, paintDivider);
        canvas.drawLine(left, top + h, getWidth() - left, top + h, paintDivider);
        // The dividers are drawn before this check, so an empty wheel still shows its two lines.
        if (count == 0) {
            return;
        }
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = currentItem + i;
            if (cyclic) {
                // Wraps in both directions: with 5 items, index -1 becomes 4 and index 6 becomes
                // 1.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + i * h - scrollOffset;
            // Only the row within half a row of the centre gets the centre paint, so during a drag
            // the highlight moves to whichever row crosses the middle.
            Paint paint = Math.abs(y - centerY) < h / 2 ? paintCenter : paintOuter;
            String text = String.valueOf(adapter.getItem(index));
            if (textVisible && label != null && (!isOptions || paint == paintCenter)) {
                text = text + label;
            }
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down and centres the glyphs on y.
            canvas.drawText(text, x, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = itemCount();
        if (count == 0) {
            // With no items, touches are not consumed, so the wheel cannot be dragged.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += lastY - event.getY();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Rounds the drag to whole rows: from item 2, a drag of 80 px with 51.2 px rows
                // gives round(1.56) = 2, so the target is 4.
                int target = currentItem + Math.round(scrollOffset / itemHeight());
                target = cyclic ? ((target % count) + count) % count : Math.max(0, Math.min(target, count - 1));
                setCurrentItem(target);
                if (listener != null) {
                    // Called on every release, even when the wheel lands on the item it started
                    // from.
                    listener.onItemSelected(target);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
