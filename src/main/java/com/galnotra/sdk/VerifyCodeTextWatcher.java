/*
 * TextWatcher that acts only after each edit, passing the widget and the new text to
 * VerifyWidget.refreshIconForText.
 */
package com.galnotra.sdk;

import android.text.Editable;
import android.text.TextWatcher;

import com.galnotra.sdk.abroad.widget.VerifyWidget;

/**
 * Refreshes the verify-code field's icon as the code is typed.
 */
public class VerifyCodeTextWatcher implements TextWatcher {
    final VerifyWidget widget;

    public VerifyCodeTextWatcher(VerifyWidget widget) {
        this.widget = widget;
    }

    /**
     * The two earlier callbacks are required by TextWatcher and left empty, since the icon depends
     * only on the final text.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        VerifyWidget.refreshIconForText(widget, s);
    }
}
