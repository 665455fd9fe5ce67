/*
 * Runnable that shows user feedback for a Facebook login error code on the strategy's current
 * activity. It does nothing when there is no activity.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.widget.Toast;

import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;

public class FacebookLoginErrorHandler implements Runnable
{
    final FacebookLoginStrategy strategy;
    final int                   error;

    public FacebookLoginErrorHandler(FacebookLoginStrategy s, int e)
    {
        strategy = s;
        error = e;
    }

    @Override
    public void run()
    {
        Activity activity = strategy.getActivity();
        if (activity != null)
        {
            switch (error)
            {
                // user canceled: nothing to show
                case -20:
                    break;

                // account already bound
                case 114: {
                    String loginName = strategy.getLoginName();
                    // The login name fills both format arguments of the bound-account message.
                    String message = activity.getString(R.string.lilith_sdk_abroad_err_login_bound, loginName, loginName);
                    ToastHelper.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    break;
                }

                default:
                    // Every other code, including any other negative one, goes to the shared
                    // network error display with the raw code.
                    InputValidator.showNetworkError(activity, error);
                    break;
            }
        }
    }
}
