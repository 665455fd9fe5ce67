/*
 * Wraps another OnShowListener. When a Dialog whose context is an Activity is shown, it copies
 * that Activity's decor system UI visibility onto the dialog, clears FLAG_NOT_FOCUSABLE, adds the
 * extra window flags and then forwards the event. ResourceUtil.addShowListenerWithFlags sets
 * FLAG_NOT_FOCUSABLE before the dialog is shown, and this listener removes it once the dialog is
 * on screen.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

final class DialogFlagShowListener implements DialogInterface.OnShowListener {
    final int flags;
    final DialogInterface.OnShowListener listener;

    DialogFlagShowListener(int flags, DialogInterface.OnShowListener listener) {
        this.flags = flags;
        this.listener = listener;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        if(dialogInterface instanceof Dialog) {
            Window window = ((Dialog) dialogInterface).getWindow();
            if(window != null) {
                Context dialogContext = ((Dialog) dialogInterface).getContext();
                if(dialogContext instanceof Activity) {
                    if(!((Activity) dialogContext).isFinishing()) {
                        try {
                            // A NullPointerException, such as one from an Activity with no window,
                            // is logged and ignored so that the flag changes below still run.
                            window.getDecorView().setSystemUiVisibility(((Activity) dialogContext).getWindow().getDecorView().getSystemUiVisibility());
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // This runs even when the Activity is finishing; only the visibility copy is
                    // skipped in that case.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    // A flags value of 0 means that no extra window flags are added.
                    if(flags != 0) {
                        window.addFlags(flags);
                    }
                }
            }

            // The wrapped listener is called for every Dialog, even when the window is null or the
            // context is not an Activity. A DialogInterface that is not a Dialog gets no
            // forwarding.
            if(listener != null) {
                listener.onShow(dialogInterface);
            }
        }
    }
}
