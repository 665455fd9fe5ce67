/*
 * Receives the billing client's setup result for GooglePayInitTask. Under the manager's write lock
 * it marks the connection attempt finished and drops the client if setup failed. Then, outside the
 * lock, it either refreshes unhandled purchases or clears the pending map.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;
import com.galnotra.sdk.common.util.LogUtils;

class GooglePaySetupListener implements BillingClient.PayHelperSetupCallback
{
    final GooglePayInitTask parent;

    GooglePaySetupListener(GooglePayInitTask p)
    {
        parent = p;
    }

    @Override
    public void onSetupFinished(BillingResult result)
    {
        GooglePayManager.getStateLock(parent.manager).writeLock().lock();
        LogUtils.d("GooglePayManager", "write locked...");

        try
        {
            LogUtils.d("GooglePayManager", "iab helper setup, response = " + (result != null ? result.getResponseCode() : ""));
            GooglePayManager.setConnected(parent.manager, true);
            if (result == null || !result.isSuccess())
            {
                GooglePayManager.setBillingClient(parent.manager, (BillingClient)null);
            }
        }
        finally
        {
            GooglePayManager.getStateLock(parent.manager).writeLock().unlock();
            LogUtils.d("GooglePayManager", "write unlocked...");
        }
        // This runs after the unlock, so refreshUnhandled and the pending map are reached without
        // the write lock held. A null result counts as failure.
        if (result != null && result.isSuccess())
            GooglePayManager.refreshUnhandled(parent.manager, false);
        else
            GooglePayManager.getPendingMap(parent.manager).clear();

    }
}
