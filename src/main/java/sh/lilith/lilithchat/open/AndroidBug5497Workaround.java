/*
 * Watches every global layout pass of the activity's content view and, when the visible window
 * bottom moves, sets that view's layout height to follow it.
 */
package sh.lilith.lilithchat.open;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Full-screen activities do not resize when the soft keyboard opens: this keeps the content view's
 * height at the part of the window the keyboard leaves visible.
 */
public class AndroidBug5497Workaround {
    /**
     * Only the last activity passed to assistActivity is kept, and each call builds a new instance
     * with its own listener.
     */
    private static AndroidBug5497Workaround instance;

    private final View childOfContent;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        instance = new AndroidBug5497Workaround(activity);
    }

    public static AndroidBug5497Workaround getInstance() {
        return instance;
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // With no child, the content FrameLayout itself is resized.
        childOfContent = content.getChildCount() > 0 ? content.getChildAt(0) : content;
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeight = getUsableHeight();
        // Nothing is done until the visible bottom changes, which also stops the requestLayout
        // below from looping through its own layout pass.
        if (usableHeight != usableHeightPrevious && childOfContent.getLayoutParams() != null) {
            int screenHeight = getScreenHeight();
            int keyboard = screenHeight - usableHeight;
            // More than a quarter of the screen hidden means the keyboard is showing.
            childOfContent.getLayoutParams().height = keyboard > screenHeight / 4 ? screenHeight - keyboard : screenHeight;
            childOfContent.requestLayout();
            usableHeightPrevious = usableHeight;
        }
    }

    /** The height of the root view, the whole window. */
    public int getScreenHeight() {
        return childOfContent.getRootView().getHeight();
    }

    /** The height of the window part not covered by the keyboard. */
    public int getUsableHeight() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        // The bottom edge is used rather than the frame height, so space above the frame, such as
        // a status bar, is counted in.
        return r.bottom;
    }
}
