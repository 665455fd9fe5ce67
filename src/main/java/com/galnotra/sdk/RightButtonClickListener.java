/*
 * Click handler that finishes the CommonTitleActivity it was built with; the clicked View is
 * ignored, so any view can use it.
 */
package com.galnotra.sdk;

import android.view.View;

import com.galnotra.sdk.base.activity.CommonTitleActivity;

/**
 * The title bar's right button closes the screen.
 */
public class RightButtonClickListener implements View.OnClickListener {
    final CommonTitleActivity activity;

    public RightButtonClickListener(CommonTitleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
