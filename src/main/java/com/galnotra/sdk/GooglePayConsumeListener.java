/*
 * Consume callback used by GooglePayConsumeTask. For each purchase in the returned list, it
 * broadcasts a success through the task's manager; the per-purchase results are not consulted.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.util.LogUtils;

import java.util.List;

class GooglePayConsumeListener implements BillingClient.ConsumeListener
{
    final GooglePayConsumeTask parent;

    GooglePayConsumeListener(GooglePayConsumeTask p)
    {
        parent = p;
    }

    @Override
    public void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results)
    {
        // A null list is logged as size 0.
        int count = (purchases != null ? purchases.size() : 0);
        LogUtils.d("GooglePayManager", "onConsumeMultiFinished, purchase size = " + count);
	    if (purchases != null && !purchases.isEmpty())
	    {
		    for (Purchase purchase : purchases)
		    {
		    	parent.manager.broadcastSuccess(purchase);
		    }
	    }
    }
}
