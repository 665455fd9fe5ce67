/*
 * Wraps another OnShowListener with a body that matches DialogFlagShowListener. It copies the
 * owning Activity's system UI visibility, clears FLAG_NOT_FOCUSABLE, adds the extra flags and
 * forwards the event. ResourceUtil.addLayoutShowListenerWithFlags installs it after adding
 * FLAG_ALT_FOCUSABLE_IM to the window, and this listener leaves that flag set.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

final class DialogLayoutShowListener implements DialogInterface.OnShowListener {
    final int flags;
    final DialogInterface.OnShowListener listener;

    DialogLayoutShowListener(int flags, DialogInterface.OnShowListener listener) {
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
                            // A NullPointerException while reading the Activity's decor view is
                            // logged and swallowed, so the flag handling still proceeds.
                            window.getDecorView().setSystemUiVisibility(((Activity) dialogContext).getWindow().getDecorView().getSystemUiVisibility());
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // This step is reached even for a finishing Activity; only the visibility copy
                    // is skipped.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    if(flags != 0) {
                        window.addFlags(flags);
                    }
                }
            }

            // Forwarding happens for any Dialog, even when the window is null or the context is
            // not an Activity.
            if(listener != null) {
                listener.onShow(dialogInterface);
            }
        }
    }
}
