package com.galnotra.sdk;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Chains key callbacks: the dialog's onKey always runs but its return value is dropped, so only
 * the caller's listener decides whether the key is consumed, and the result is false when there is
 * none.
 */
class KeyListenerWrapper implements DialogInterface.OnKeyListener {

    final BaseDialog dialog;
    final DialogInterface.OnKeyListener listener;

    KeyListenerWrapper(BaseDialog dialog, DialogInterface.OnKeyListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        dialog.onKey(d, keyCode, event);
        if (listener != null) {
            return listener.onKey(d, keyCode, event);
        }
        return false;
    }
}
