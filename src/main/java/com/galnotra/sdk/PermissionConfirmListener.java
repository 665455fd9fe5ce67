/*
 * Confirm button handler for FacebookPermissionDialog. It closes the dialog and then starts the
 * strategy's Facebook login. A null dialog interface skips only the close step.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;

class PermissionConfirmListener implements DialogInterface.OnClickListener
{
    final FacebookPermissionDialog parent;

    PermissionConfirmListener(FacebookPermissionDialog p)
    {
        parent = p;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        if (dialogInterface != null)
            dialogInterface.cancel();
        FacebookLoginStrategy.startLoginFor(parent.strategy);
    }
}
