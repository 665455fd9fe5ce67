/*
 * A Button that reports long presses, releases and cancels to a ContinuousTouchListener. A down
 * event posts this Runnable, which fires onLongPress after 200 ms. On release, onClick fires only
 * if the gesture was not cancelled and pressed was cleared, either by the timer or by any move
 * event. A still tap released within 200 ms therefore fires nothing. Dragging above outsideY, or a
 * cancel or outside event, reports onCancel instead.
 */
package sh.lilith.lilithchat.pages.chat.voice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import sh.lilith.lilithchat.R;

public class ContinuousButton extends Button implements Runnable {

    private boolean cancelled = false;
    private boolean pressed = false;

    public void setTouchListener(ContinuousTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    private ContinuousTouchListener touchListener;

    /**
     * Holds the negated dimension, which is a y value above the button's top edge. With a 50px
     * dimension it is -50, so a finger moved more than 50px above the top cancels the press.
     */
    private final int outsideY;

    public ContinuousButton(Context context) {
        super(context);
        outsideY = ((int) context.getResources().getDimension(R.dimen.lilithchat_sdk_input_bar_recorder_audio_outside_y)) * -1;
    }

    public ContinuousButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        outsideY = ((int) context.getResources().getDimension(R.dimen.lilithchat_sdk_input_bar_recorder_audio_outside_y)) * -1;
    }

    public ContinuousButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        outsideY = ((int) context.getResources().getDimension(R.dimen.lilithchat_sdk_input_bar_recorder_audio_outside_y)) * -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                cancelled = false;
                pressed = true;
                // Removing before posting leaves at most one pending long-press run.
                removeCallbacks(this);
                postDelayed(this, 200);
                break;
            case MotionEvent.ACTION_MOVE:
                pressed = false;
                if (event.getY() < outsideY) {
                    cancelPress();
                    // Returning false after a cancel keeps this move event from Button's own
                    // handling.
                    handled = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(this);
                // Example: down, then 300 ms still, then up. The timer has cleared pressed, so
                // onLongPress fires and then onClick fires on release. If the finger is lifted
                // after 100 ms with no move, pressed is still true and no callback fires.
                if (!cancelled && !pressed && touchListener != null) {
                    touchListener.onClick(this);
                }
                pressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                pressed = false;
                cancelPress();
                break;
        }

        if (!handled) return false;

        return super.onTouchEvent(event);
    }

    /**
     * Setting cancelled stops the coming up event from firing onClick. Each further move above
     * outsideY calls this again, so onCancel can fire more than once per gesture.
     */
    private void cancelPress() {
        cancelled = true;
        removeCallbacks(this);
        if (touchListener != null) {
            touchListener.onCancel(this);
        }
    }

    @Override
    public void run() {
        pressed = false;
        if (touchListener != null) {
            touchListener.onLongPress(this);
        }
    }
}
