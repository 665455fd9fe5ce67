/*
 * Edit text whose activated state is on while it holds text and off once it is empty. State-list
 * drawables keyed on state_activated can therefore switch between an empty look and a filled look.
 * The watcher runs after every change to the text.
 */
package com.galnotra.sdk.common.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import sh.lilith.lilithchat.common.ui.DrawableEditText;

/**
 * Input whose activated state follows whether it holds text, so its state-list drawables show an empty
 * and a filled look.
 */
public class ContentStateDrawableEditText extends DrawableEditText {
    public ContentStateDrawableEditText(Context context) {
        this(context, null);
    }

    public ContentStateDrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the length is checked, so whitespace counts as content. Text applied by the
                // superclass constructor comes before this watcher exists and does not set the
                // state.
                setActivated(s.length() > 0);
            }
        });
    }
}
