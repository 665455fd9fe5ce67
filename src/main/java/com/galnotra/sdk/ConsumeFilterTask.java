/*
 * Picks out the purchases whose order id is in skus, removes each of them from the manager's
 * pending entries, and hands the selection to the manager for consumption with the given listener.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConsumeFilterTask
  implements Runnable
{
  final BillingClient.ConsumeListener callback;
  final GooglePayManager manager;
  final List purchases;
  final Set skus;

  public ConsumeFilterTask(GooglePayManager manager, List purchases, Set skus, BillingClient.ConsumeListener callback)
  {
    this.manager = manager;
    this.purchases = purchases;
    this.skus = skus;
    this.callback = callback;
  }

  @Override
  public void run()
  {
    List<Purchase> consumable = new ArrayList<>();
    for (Purchase purchase : (List<Purchase>) this.purchases)
    {
      // Null purchases are skipped. A null skus set selects nothing, so consumeItems then receives
      // an empty list.
      if ((purchase != null) && (this.skus != null) && (this.skus.contains(purchase.getOrderId())))
      {
        consumable.add(purchase);
        this.manager.removePending(purchase.getOrderId());
      }
    }
    this.manager.consumeItems(consumable, this.callback);
  }
}
