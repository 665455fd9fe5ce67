/*
 * Runnable that starts a Facebook login with the strategy's read permission list, hosted by the
 * strategy's current activity. When that activity is null, the login is not started.
 */
package com.galnotra.sdk;

import android.app.Activity;

import com.facebook.login.LoginManager;
import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;

public class FacebookReadPermissionLogin implements Runnable
{
    final FacebookLoginStrategy strategy;

    public FacebookReadPermissionLogin(FacebookLoginStrategy s)
    {
        strategy = s;
    }

    @Override
    public void run()
    {
        Activity activity = strategy.getActivity();
        if (activity != null)
        {
            LoginManager.getInstance().logInWithReadPermissions(
                    activity,
                    FacebookLoginStrategy.getPermissions());
        }
    }
}
