/*
 * Runnable that shows a dialog asking the user to grant Facebook login permissions. The cancel
 * button goes to PermissionCancelListener and the confirm button to PermissionConfirmListener.
 * Both hold this task so they can reach the strategy.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.AlertDialog;

import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;

public class FacebookPermissionDialog implements Runnable
{
    final FacebookLoginStrategy strategy;

    public FacebookPermissionDialog(FacebookLoginStrategy s)
    {
        strategy = s;
    }

    @Override
    public void run()
    {
        do {
            Activity activity = strategy.getActivity();
            // Without an activity there is nothing to host the dialog, so the task ends silently.
            if (activity == null) break;

            AlertDialog adb = ResourceUtil.createAlertDialogBuilder(activity).
                    setMessage(R.string.lilith_sdk_facebook_login_permission_request).
                    setCancelable(false).
                    setNegativeButton(R.string.lilith_sdk_abroad_common_cancel, new PermissionCancelListener(this)).
                    setPositiveButton(R.string.lilith_sdk_abroad_common_confirm, new PermissionConfirmListener(this)).
                    create();
            // Together with setCancelable(false), this leaves the two buttons as the only way to
            // close the dialog.
            adb.setCanceledOnTouchOutside(false);
            ResourceUtil.addShowListener(adb, null);
            adb.show();
        } while(false);
    }
}
