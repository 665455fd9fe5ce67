/*
 * Runnable that asks the manager to dispatch its pending purchases. It passes a
 * GooglePayConsumeListener, which broadcasts each returned purchase as a success.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;

public class GooglePayConsumeTask implements Runnable
{
    final GooglePayManager manager;

    public GooglePayConsumeTask(GooglePayManager m)
    {
        manager = m;
    }

    @Override
    public void run()
    {
        GooglePayManager.dispatchPendingOf(manager, new GooglePayConsumeListener(this));
    }
}
