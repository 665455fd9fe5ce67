/*
 * Dialog click handler that only dismisses the dialog, leaving the login activity as it is.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

import com.galnotra.sdk.abroad.activity.BaseLoginActivity;

/**
 * "Cancel" button of the quit dialog of the login screens: closes the dialog and stays.
 */
public class QuitCancelListener implements DialogInterface.OnClickListener {
    final BaseLoginActivity activity;

    public QuitCancelListener(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
