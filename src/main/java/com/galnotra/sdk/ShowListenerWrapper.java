/*
 * Chains show callbacks: the dialog's onShow, which finishes the immersive window setup, runs
 * before the caller's listener, and a null listener is allowed.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

class ShowListenerWrapper implements DialogInterface.OnShowListener {

    final BaseDialog dialog;
    final DialogInterface.OnShowListener listener;

    ShowListenerWrapper(BaseDialog dialog, DialogInterface.OnShowListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        this.dialog.onShow(dialog);
        if (listener != null) {
            listener.onShow(dialog);
        }
    }
}
