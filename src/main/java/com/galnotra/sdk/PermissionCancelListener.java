/*
 * Cancel button handler for FacebookPermissionDialog. It closes the dialog and reports the
 * pre-login as failed with -20, the cancel code, passing the strategy's login params. A null
 * dialog interface skips only the close step.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;

class PermissionCancelListener implements DialogInterface.OnClickListener
{
    final FacebookPermissionDialog parent;

    PermissionCancelListener(FacebookPermissionDialog p)
    {
        parent = p;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        if (dialogInterface != null)
            dialogInterface.cancel();
        parent.strategy.handlePreLoginResult(false,
                -20,
                FacebookLoginStrategy.getLoginParams(parent.strategy));
    }
}
