/*
 * Runnable that reports a payment success to the PayCallback held by the strategy, passing the
 * result code and extras captured at construction. The callback is looked up only when the task
 * runs.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.BasePayStrategy;

import java.util.Map;

public class BasePayCallbackTask implements Runnable
{
    final int resultCode;
    final Map extras;
    final BasePayStrategy strategy;

    public BasePayCallbackTask(BasePayStrategy s, int result, Map en)
    {
        strategy = s;
        resultCode = result;
        extras = en;
    }

    @Override
    public void run()
    {
        BasePayStrategy.PayCallback callback = (BasePayStrategy.PayCallback) BasePayStrategy.getCallback(strategy);
        callback.onPaySuccess(resultCode, extras, strategy);
    }
}
