/*
 * An EditText that forwards selection changes to a watcher while it has focus, reports the current
 * selection again when it gains focus, and hands the back key to a listener before the input
 * method sees it. Both the watcher and the listener are optional, and each one is checked for null
 * before use.
 */
package sh.lilith.lilithchat.react.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class RNEditText extends AppCompatEditText {

    /**
     * Can be null; selection changes are then simply not reported.
     */
    private SelectionWatcher mSelectionWatcher;
    private RNEditTextOnBackPressedListener mOnBackPressedListener;

    public RNEditText(Context context) {
        super(context);
    }

    public RNEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RNEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSelectionWatcher(SelectionWatcher watcher) {
        mSelectionWatcher = watcher;
    }

    public void setOnBackPressedListener(RNEditTextOnBackPressedListener listener){
        mOnBackPressedListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The focus check keeps selection updates from an unfocused field, such as the one from
        // setText, away from the watcher.
        if (mSelectionWatcher != null && this.hasFocus()) {
            mSelectionWatcher.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Gaining focus does not always change the selection, so the current one is reported here
        // so that the watcher is up to date.
        if (focused && mSelectionWatcher != null) {
            mSelectionWatcher.onSelectionChanged(getSelectionStart(), getSelectionEnd());
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme runs before the soft keyboard handles the key, so the back key reaches this
        // view first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if(mOnBackPressedListener != null){
                mOnBackPressedListener.onBackPressed();
            }
            // Returns true even when no listener is set, so the back key is always consumed and
            // never passed on to the input method.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
