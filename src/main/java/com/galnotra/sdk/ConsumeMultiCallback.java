/*
 * Logs how many purchases a batch consume returned and broadcasts success for each one through the
 * GooglePayManager held by the owning ConsumeMultiTask.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.util.LogUtils;

import java.util.List;

class ConsumeMultiCallback
  implements BillingClient.ConsumeListener
{
  final ConsumeMultiTask owner;

  ConsumeMultiCallback(ConsumeMultiTask owner)
  {
    this.owner = owner;
  }

  @Override
  public void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results)
  {
    LogUtils.d("GooglePayManager", "onConsumeMultiFinished, purchase size = " + (purchases != null ? purchases.size() : 0));
    if ((purchases == null) || (purchases.isEmpty()))
      return;
    // The per-purchase results list is not checked, so every returned purchase is broadcast.
    for (Purchase purchase : purchases)
      this.owner.owner.broadcastSuccess(purchase);
  }
}
