/*
 * Runnable that reports a payment failure to the PayCallback held by the strategy, passing the
 * result code and extras captured at construction. The callback is looked up only when the task
 * runs.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.BasePayStrategy;

import java.util.Map;

public class BasePayFailTask implements Runnable
{
    final int resultCode;
    final Map extras;
    final BasePayStrategy strategy;

    public BasePayFailTask(BasePayStrategy s, int result, Map en)
    {
        strategy = s;
        resultCode = result;
        extras = en;
    }

    @Override
    public void run()
    {
        BasePayStrategy.PayCallback payListener = (BasePayStrategy.PayCallback) BasePayStrategy.getCallback(strategy);
        payListener.onPayFailure(resultCode, extras, strategy);
    }
}
