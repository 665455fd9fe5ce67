/*
 * Runnable that shows feedback for a Google login error code on the strategy's current activity.
 * It shows nothing for -20, a toast for -22 and 114, and the shared network error display for
 * every other code. Without an activity it does nothing.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.widget.Toast;

import com.galnotra.sdk.base.strategy.login.google.GoogleLoginStrategy;

public class GoogleLoginErrorHandler implements Runnable
{
    final GoogleLoginStrategy strategy;
    final int                   error;

    public GoogleLoginErrorHandler(GoogleLoginStrategy s, int e)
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

                // Google account not valid
                case -22:
	                ToastHelper.makeTextRes(activity, R.string.lilith_sdk_login_google_not_valid, Toast.LENGTH_SHORT).show();
                	break;

                // account already bound
                case 114: {
                    String loginName = strategy.getLoginName();
                    // The login name is passed twice because the bound-account message takes it
                    // for both of its format arguments.
                    String message = activity.getString(R.string.lilith_sdk_abroad_err_login_bound, loginName, loginName);
                    ToastHelper.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    break;
                }

                default:
                    // Any code not listed above ends up here with its raw value.
                    InputValidator.showNetworkError(activity, error);
                    break;
            }
        }
    }
}
