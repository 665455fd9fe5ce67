/*
 * Checks what ContinuousButton reports to its ContinuousTouchListener. A press dragged far above
 * the button and released ends in exactly one cancel. The view's own cancelLongPress, which the
 * platform calls by itself, reaches the listener not at all.
 */
package sh.lilith.lilithchat.pages.chat.voice.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContinuousButtonTest {
    /**
     * Logs each callback by name in order, so the test can check both which callbacks came and how
     * many.
     */
    static class Recorder implements ContinuousTouchListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onLongPress(View startedView) {
            calls.add("longPress");
        }

        @Override
        public void onCancel(View startedView) {
            calls.add("cancel");
        }

        @Override
        public void onClick(View startedView) {
            calls.add("click");
        }
    }

    /**
     * Every event has x 10 and the given y, with down time and event time both set to now; only y
     * differs between events.
     */
    private static MotionEvent event(int action, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, y, 0);
    }

    @Test
    public void dragAboveTheButtonCancelsButTheViewsOwnCancelLongPressDoesNot() {
        ContinuousButton button = new ContinuousButton(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        button.setTouchListener(recorder);

        // the platform calls View.cancelLongPress() on its own (focus changes, scrolling parents)
        button.cancelLongPress();
        assertEquals(0, recorder.calls.size());

        button.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10));
        // A y of -10000 lies far above the button's top whatever its size, so this move is a drag
        // away from it.
        button.onTouchEvent(event(MotionEvent.ACTION_MOVE, -10000));
        button.onTouchEvent(event(MotionEvent.ACTION_UP, -10000));
        // Only the cancel is logged; the release after the drag produces no click.
        assertEquals(1, recorder.calls.size());
        assertEquals("cancel", recorder.calls.get(0));
    }
}
