/*
 * Turns the outcome of the Facebook app invite dialog into a call on the strategy's result
 * callback. A success passes a bundle holding share_target_count, a failure or error passes -1,
 * and a cancel passes -20. Each path does nothing when the strategy has no callback.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.AppInviteDialog;
import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;
import com.galnotra.sdk.common.util.LogUtils;

public class FacebookAppInviteCallback implements FacebookCallback
{
    final FacebookLoginStrategy strategy;

    public FacebookAppInviteCallback(FacebookLoginStrategy s)
    {
        strategy = s;
    }

    @Override
    public void onSuccess(Object o)
    {
        AppInviteDialog.Result result = (AppInviteDialog.Result)o;
        handleAppInviteResult(result);
    }

    public void handleAppInviteResult(AppInviteDialog.Result result)
    {
        // The do/while(false) lets a null result break out to the shared failure report below.
        // Only a result whose data holds didComplete returns early with success, and only when a
        // callback is set.
        do {
            if (result == null) break;

            if (FacebookLoginStrategy.getCallback(strategy) != null)
            {
                Bundle bundle = new Bundle();
                Bundle data = result.getData();
                if (data != null && data.containsKey("didComplete"))
                {
                    // The value under didComplete is read as an int and forwarded as
                    // share_target_count. If it was stored as another type, Bundle.getInt returns
                    // 0.
                    int count = data.getInt("didComplete");
                    bundle.putInt("share_target_count", count);
                    FacebookLoginStrategy.getCallback(strategy).onResult(true, 0, bundle);
                    return;
                }
            }
        } while(false);

        if (FacebookLoginStrategy.getCallback(strategy) != null)
        {
            FacebookLoginStrategy.getCallback(strategy).onResult(false, -1, null);
        }
    }

    @Override
    public void onCancel()
    {
        if (FacebookLoginStrategy.getCallback(strategy) != null)
        {
            FacebookLoginStrategy.getCallback(strategy).onResult(false, -20, null);
        }
    }

    @Override
    public void onError(FacebookException e)
    {
        // The error is logged with the login type name when one is set, then reported like any
        // other failure, with -1.
        if (FacebookLoginStrategy.getLoginType(strategy) != null)
            LogUtils.re(FacebookLoginStrategy.getLoginType(strategy).name(), "fb app invite error...", e);
        if (FacebookLoginStrategy.getCallback(strategy) != null)
        {
            FacebookLoginStrategy.getCallback(strategy).onResult(false, -1, null);
        }
    }
}
