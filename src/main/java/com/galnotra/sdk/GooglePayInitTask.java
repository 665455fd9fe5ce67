/*
 * Runnable that creates a new billing client for the manager under the state write lock and starts
 * its setup. GooglePaySetupListener then finishes the connection state when setup reports back.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;
import com.galnotra.sdk.common.util.LogUtils;

public class GooglePayInitTask implements Runnable
{
    final GooglePayManager manager;

    public GooglePayInitTask(GooglePayManager m)
    {
        manager = m;
    }

    @Override
    public void run()
    {
        do {
            GooglePayManager.getStateLock(manager).writeLock().lock();
            LogUtils.d("GooglePayManager", "write locked...");
            try
            {
                // connected stays false while setup is pending. The setup listener sets it to true
                // once a result arrives.
                GooglePayManager.setConnected(manager, false);
                GooglePayManager.setBillingClient(manager, new BillingClient(SdkRuntime.getInstance().getContext(), false));
                GooglePayManager.getBillingClient(manager).init(true, "GooglePayManager");
                GooglePayManager.getBillingClient(manager).startSetup(new GooglePaySetupListener(this));
            }
            catch (Exception exception)
            {
                LogUtils.w("GooglePayManager", "warning:", exception);
                // If creating or starting the client throws, the client is dropped and connected
                // is set to true at once. This is the same state the setup listener leaves after a
                // failed setup.
                GooglePayManager.setConnected(manager, true);
                GooglePayManager.setBillingClient(manager, (BillingClient) null);
            }
            finally
            {
                GooglePayManager.getStateLock(manager).writeLock().unlock();
                LogUtils.d("GooglePayManager", "write unlocked...");
            }
        } while(false);
    }
}
