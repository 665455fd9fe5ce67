/*
 * Wraps a cancel listener so the dialog's own onCancel, which may trigger the activity's back
 * handling, runs first, then the caller's listener if one was given.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

class CancelListenerWrapper implements DialogInterface.OnCancelListener {

    final BaseDialog dialog;
    final DialogInterface.OnCancelListener listener;
    CancelListenerWrapper(BaseDialog dialog, DialogInterface.OnCancelListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface d) {
        dialog.onCancel(d);
        if (listener != null) {
            listener.onCancel(d);
        }
    }
}
