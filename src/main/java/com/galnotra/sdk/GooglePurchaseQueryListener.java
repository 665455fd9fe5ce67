package com.galnotra.sdk;

import java.util.List;

/**
 * Broadcasts success or failure per purchase, pairing results and purchases by index.
 */
class GooglePurchaseQueryListener implements InAppBillingHelper.ConsumeListener
{
    final GooglePayQueryTask parent;

    GooglePurchaseQueryListener(GooglePayQueryTask p)
    {
        parent = p;
    }

    @Override
    public void onConsumeMultiFinished(List<InAppPurchase> paramList, List<InAppBillingResult> results)
    {
        // If either list is missing nothing is broadcast.
        if (results == null || paramList == null)
            return;

        for (int index = 0; index < results.size(); index++)
        {
            InAppBillingResult outcome = results.get(index);
            // Results beyond the purchase list have no purchase to report and are skipped.
            if (index < paramList.size())
            {
                InAppPurchase purchase = paramList.get(index);
                if (outcome.isSuccess())
                    parent.manager.broadcastSuccess(purchase);
                else
                    parent.manager.broadcastFailure(purchase);
            }
        }
    }
}
