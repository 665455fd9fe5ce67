/*
 * Rebuilds the manager's pending purchases from a fresh inventory query and, when restoreOnFinish
 * is set, wakes waiting callers afterwards.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;

import java.util.List;
import java.util.Set;

public class QueryPurchasesTask
  implements Runnable
{
  final GooglePayManager manager;
  final boolean restoreOnFinish;

  public QueryPurchasesTask(GooglePayManager manager, boolean restoreOnFinish)
  {
    this.manager = manager;
    this.restoreOnFinish = restoreOnFinish;
  }

  @Override
  public void run()
  {
    // The pending map is cleared before querying, so if the query fails or returns nothing the
    // pending entries stay empty.
    GooglePayManager.getPendingMap(this.manager).clear();
    SkuStore inventory = null;
    try
    {
      // Query errors are printed and treated like a null inventory.
      inventory = this.manager.queryInventory(false, null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    if (inventory == null)
      return;
    List<Purchase> purchases = inventory.getPurchases();
    if ((purchases != null) && (!purchases.isEmpty()))
    {
      Set reportedSet = GooglePayManager.getReportedSet();
      boolean shouldReport = GooglePayManager.shouldReport();
      for (Purchase purchase : purchases)
      {
        if (purchase == null)
          continue;
        if (GooglePayManager.isSubscriptionItem(purchase))
        {
          // Subscriptions already reported (their tokens are saved) are skipped unless reporting
          // is forced
          if ((!shouldReport) && (reportedSet.contains(purchase.getToken())))
            continue;
          this.manager.addPending(purchase);
          continue;
        }
        this.manager.addPending(purchase);
      }
      // Waiters are woken only when at least one purchase came back, even if every one of them was
      // skipped.
      if (this.restoreOnFinish)
        this.manager.wakeWaiters();
    }
  }
}
