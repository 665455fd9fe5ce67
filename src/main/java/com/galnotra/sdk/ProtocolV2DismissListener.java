/*
 * A dialog button handler that only closes the dialog. It skips a null dialog or a finishing
 * activity, and a failing dismiss is printed instead of thrown.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.DialogInterface;

public class ProtocolV2DismissListener implements DialogInterface
        .OnClickListener {

    final Activity activity;

    public ProtocolV2DismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog != null && !activity.isFinishing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
