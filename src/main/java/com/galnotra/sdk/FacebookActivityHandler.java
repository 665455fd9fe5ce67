/*
 * Lifecycle observer tied to a Facebook login strategy. It forwards every activity result to the
 * strategy's Facebook callback manager, and it queues results with request code 1001 on the SDK
 * executor for bitmap extraction and sharing. On destroy it unregisters the strategy's event
 * listener.
 */
package com.galnotra.sdk;

import android.content.Intent;

import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;
import com.galnotra.sdk.common.util.LogUtils;

public class FacebookActivityHandler extends LifeCycleObserver
{
    final FacebookLoginStrategy strategy;

    public FacebookActivityHandler(FacebookLoginStrategy strategy, String child)
    {
        super(child);
        this.strategy = strategy;
    }

    @Override
    protected void onActivityResult2(int requestCode, int resultCode, Intent data)
    {
        if (FacebookLoginStrategy.getCallbackManager(strategy) != null)
        {
            // An exception from the callback manager is logged under the login type's name rather
            // than propagated, so the 1001 check below still runs.
            try
            {
                FacebookLoginStrategy.getCallbackManager(strategy).onActivityResult(requestCode, resultCode, data);
            }
            catch (Exception ee)
            {
                if (FacebookLoginStrategy.getLoginType(strategy) != null)
                    LogUtils.re(FacebookLoginStrategy.getLoginType(strategy).name(), "callback handle failed...", ee);
            }
        }
        // Results for request code 1001 are handled on the SDK executor
        if (requestCode == 1001)
        {
            SdkRuntime.getInstance().getThreadManager().getExecutor().execute(new FacebookResultTask(this, data));
        }
    }

    @Override
    protected void onDestroy()
    {
        if (FacebookLoginStrategy.getListener(strategy) != null)
            SdkRuntime.getInstance().removeEventListener(FacebookLoginStrategy.getListener(strategy));
    }
}
