/*
 * Reports the outcome of the Facebook share dialog to the strategy's result callback. A success
 * passes code 0 and no bundle. A cancel passes -20 with error_msg set to User canceled. An error
 * passes -1, plus the exception's localized message when it has one.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;

public class FacebookShareCallback implements FacebookCallback
{
    final FacebookLoginStrategy strategy;

    public FacebookShareCallback(FacebookLoginStrategy s)
    {
        strategy = s;
    }

    @Override
    public void onSuccess(Object o)
    {
        Sharer.Result result = (Sharer.Result)o;
        handleShareResult(result);
    }

    /**
     * The share result itself is not inspected, so every success, including one with a null
     * result, is reported the same way.
     */
    public void handleShareResult(Sharer.Result result)
    {
        if (FacebookLoginStrategy.getCallback(strategy) != null)
        {
            FacebookLoginStrategy.getCallback(strategy).onResult(true, 0, null);
        }
    }

    @Override
    public void onCancel()
    {
        if (FacebookLoginStrategy.getCallback(strategy) != null)
        {
            Bundle result2 = new Bundle();
            result2.putString("error_msg", "User canceled");
            FacebookLoginStrategy.getCallback(strategy).onResult(false, -20, result2);
        }
    }

    @Override
    public void onError(FacebookException e)
    {
        if (FacebookLoginStrategy.getCallback(strategy) != null)
        {
            Bundle result2 = new Bundle();
            String message = e.getLocalizedMessage();
            // An empty or null message leaves the bundle without error_msg, but the empty bundle
            // is still passed to the callback.
            if (!TextUtils.isEmpty(message))
                result2.putString("error_msg", message);

            FacebookLoginStrategy.getCallback(strategy).onResult(false, -1, result2);
        }
    }
}
