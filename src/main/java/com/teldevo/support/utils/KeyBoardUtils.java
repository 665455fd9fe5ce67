/*
 * Hides the soft keyboard using the window token of the given EditText. Nothing happens when the
 * input method service is unavailable.
 */
package com.teldevo.support.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyBoardUtils {

    private KeyBoardUtils() {
    }

    public static void hideKeyboardWithEditText(Context context, EditText editText) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
