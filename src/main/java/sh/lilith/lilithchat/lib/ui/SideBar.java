/*
 * Splits the view's height into one equal cell per letter. onDraw paints each letter centred in
 * its cell and highlights the touched one. onTouchEvent maps the finger's y position to a cell. It
 * tells the listener and the bound TextView only when the cell changes, and clears the highlight
 * and hides the TextView when the gesture ends. With no letters it neither draws nor handles
 * touches.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The A-Z index beside a list: touching a letter reports it to the listener and shows it in the
 * bound TextView until the finger is lifted.
 */
public class SideBar extends View {
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never null: setAlphaArray replaces null with an empty list.
     */
    private List<String> letters = new ArrayList<String>();
    private OnTouchingLetterChangedListener listener;
    private TextView textView;
    /**
     * Index of the highlighted letter, or -1 when no finger is down. Comparing against it keeps
     * the listener from firing again while the finger stays in one cell.
     */
    private int touched = -1;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setAlphaArray(List<String> letters) {
        this.letters = letters == null ? new ArrayList<String>() : letters;
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.isEmpty()) {
            return;
        }
        // For example, a height of 520 with 26 letters gives a cell of 20. The text size is 16
        // unless 0.8 of the width is smaller.
        float cell = (float) getHeight() / letters.size();
        paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < letters.size(); i++) {
            paint.setColor(i == touched ? Color.BLUE : Color.DKGRAY);
            String l = letters.get(i);
            // Centres the letter horizontally. The baseline sits at 0.8 of the way down its cell,
            // so the letter at i = 0 with a cell of 20 is drawn at y = 16.
            canvas.drawText(l, (getWidth() - paint.measureText(l)) / 2, cell * (i + 1) - cell * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.isEmpty()) {
            return false;
        }
        // For example, y = 55 on a 260-pixel view with 26 letters gives 55 / 260 × 26 = 5.5, which
        // truncates to 5. Positions above or below the view are clamped to the first or last
        // letter.
        int index = (int) (event.getY() / getHeight() * letters.size());
        index = Math.max(0, Math.min(letters.size() - 1, index));
        // Lifting or cancelling only clears the state. The listener is not called.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touched = -1;
            if (textView != null) {
                textView.setVisibility(INVISIBLE);
            }
        } else if (index != touched) {
            touched = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(letters.get(index));
            }
            if (textView != null) {
                textView.setText(letters.get(index));
                textView.setVisibility(VISIBLE);
            }
        }
        // Redraws on every handled event, so the highlight follows touched.
        invalidate();
        return true;
    }
}
