/*
 * Chains dismiss callbacks: the owning BaseDialog's onDismiss always runs first, then the caller's
 * listener when it is not null; BaseDialog installs one of these even for a null listener.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

class DismissListenerWrapper implements DialogInterface.OnDismissListener {

    final BaseDialog dialog;
    final DialogInterface.OnDismissListener listener;

    DismissListenerWrapper(BaseDialog dialog, DialogInterface.OnDismissListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(dialog);
        }
    }
}
