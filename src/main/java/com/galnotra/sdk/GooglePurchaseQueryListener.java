/*
 * Consume callback for GooglePayQueryTask. It pairs results and purchases by index and broadcasts
 * success or failure for each pair.
 */
package com.galnotra.sdk;

import java.util.List;

class GooglePurchaseQueryListener implements BillingClient.ConsumeListener
{
    final GooglePayQueryTask parent;

    GooglePurchaseQueryListener(GooglePayQueryTask p)
    {
        parent = p;
    }

    @Override
    public void onConsumeMultiFinished(List<Purchase> paramList, List<BillingResult> results)
    {
        if (results == null || paramList == null)
            return;

        for (int index = 0; index < results.size(); index++)
        {
            BillingResult outcome = results.get(index);
            // Results beyond the end of the purchase list are skipped, and purchases beyond the
            // end of the result list are never reported. For example, three results and two
            // purchases report two outcomes.
            if (index < paramList.size())
            {
                Purchase purchase = paramList.get(index);
                if (outcome.isSuccess())
                    parent.manager.broadcastSuccess(purchase);
                else
                    parent.manager.broadcastFailure(purchase);
            }
        }
    }
}
