/*
 * Hides or shows the soft keyboard through the InputMethodManager of the view's context.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Soft keyboard helpers. */
public final class ViewUtils {
    private ViewUtils() {
    }

    public static void hideSoftKeyboard(View view) {
        // A null view, or a context without the input method service, makes this a no-op.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Focuses the field and shows the keyboard for it. */
    public static void setKeyboardFocus(final EditText editText) {
        editText.requestFocus();
        // Showing the keyboard is posted to the view's queue so it runs after requestFocus has
        // taken effect. The same null check on the service applies there.
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }
}
