/*
 * Click listener that calls handleBack on the CommonTitleActivity it was built with.
 */
package com.galnotra.sdk;

import android.view.View;

import com.galnotra.sdk.base.activity.CommonTitleActivity;

/**
 * The title bar's left button goes back.
 */
public class LeftButtonClickListener implements View.OnClickListener {
    final CommonTitleActivity activity;

    public LeftButtonClickListener(CommonTitleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.handleBack();
    }
}
