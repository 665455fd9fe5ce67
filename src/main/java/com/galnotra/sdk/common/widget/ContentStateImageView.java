/*
 * Plain ImageView with the two constructors needed for creation in code and from XML. It adds no
 * behaviour, and its activated state is set from outside.
 */
package com.galnotra.sdk.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Icon beside an input; its activated state tells whether the input holds text (set by the screen's text
 * watcher), which its state-list drawable shows.
 */
public class ContentStateImageView extends ImageView {
    public ContentStateImageView(Context context) {
        super(context);
    }

    public ContentStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
