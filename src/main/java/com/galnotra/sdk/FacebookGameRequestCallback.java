/*
 * Maps the outcome of the Facebook game request dialog onto the strategy's result callback. A
 * success passes share_target_count set to the number of request recipients, a null result or an
 * error passes -1, and a cancel passes -20. When no callback is set, every path is silent.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.GameRequestDialog;
import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.List;

public class FacebookGameRequestCallback implements FacebookCallback
{
    final FacebookLoginStrategy strategy;

    public FacebookGameRequestCallback(FacebookLoginStrategy s)
    {
        strategy = s;
    }

    @Override
    public void onSuccess(Object o) {
        GameRequestDialog.Result result = (GameRequestDialog.Result) o;
        handleGameRequestResult(result);
    }

    public void handleGameRequestResult(GameRequestDialog.Result result)
    {
        // Breaking out of the do/while(false) on a null result reaches the failure report below. A
        // non-null result with a callback always returns early with success.
        do {
            if (result == null) break;

            if (FacebookLoginStrategy.getCallback(strategy) != null)
            {
                List<String> recipients = result.getRequestRecipients();
                // A null recipient list counts as 0, so even a result with no recipients reports
                // success. For example, three recipients yield share_target_count 3.
                int size = recipients != null ? recipients.size() : 0;
                Bundle bundle = new Bundle();
                bundle.putInt("share_target_count", size);
                FacebookLoginStrategy.getCallback(strategy).onResult(true, 0, bundle);
                return;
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
        if (FacebookLoginStrategy.getLoginType(strategy) != null)
            LogUtils.re(FacebookLoginStrategy.getLoginType(strategy).name(), "fb game request error...", e);

        if (FacebookLoginStrategy.getCallback(strategy) != null)
            FacebookLoginStrategy.getCallback(strategy).onResult(false, -1, null);
    }
}
