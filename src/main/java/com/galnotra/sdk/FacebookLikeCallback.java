/*
 * Converts the outcome of the Facebook like dialog into a strategy callback result. On success it
 * copies object_is_liked and like_count into like_is_liked and like_total_count. It reports -1 on
 * failure or error and -20 on cancel, and it skips every report when the strategy has no callback.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.internal.LikeDialog;
import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;
import com.galnotra.sdk.common.util.LogUtils;

public class FacebookLikeCallback implements FacebookCallback
{
    final FacebookLoginStrategy strategy;

    public FacebookLikeCallback(FacebookLoginStrategy s)
    {
        strategy = s;
    }

    @Override
    public void onSuccess(Object o)
    {
        LikeDialog.Result result = (LikeDialog.Result)o;
        handleLikeResult(result);
    }

    public void handleLikeResult(LikeDialog.Result result)
    {
        do {
            if (result != null && FacebookLoginStrategy.getCallback(strategy) != null)
            {
                Bundle data = result.getData();
                if (data != null && data.containsKey("object_is_liked"))
                {
                    Bundle result2 = new Bundle();
                    result2.putBoolean("like_is_liked", data.getBoolean("object_is_liked"));
                    // like_count is read even when it is absent, and Bundle.getInt then yields 0.
                    // So a liked object with no count reports like_total_count 0.
                    result2.putInt("like_total_count", data.getInt("like_count"));
                    FacebookLoginStrategy.getCallback(strategy).onResult(true, 0, result2);
                    // This break leaves the do/while(false) entirely, so the failure report below
                    // is skipped once success has been sent.
                    break;
                }
            }

            // Reached for a null result, missing data, or data without object_is_liked.
            if (FacebookLoginStrategy.getCallback(strategy) != null)
            {
                FacebookLoginStrategy.getCallback(strategy).onResult(false, -1, null);
            }
        } while(false);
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
        if (FacebookLoginStrategy.getLoginType(strategy) != null)
            LogUtils.re(FacebookLoginStrategy.getLoginType(strategy).name(), "fb like error...", e);
        if (FacebookLoginStrategy.getCallback(strategy) != null)
        {
            FacebookLoginStrategy.getCallback(strategy).onResult(false, -1, null);
        }
    }
}
