/*
 * Handles the result of consuming a purchase on PurchaseFinishedCallback's item-owned path. A
 * success is broadcast through the pay manager, when there is one, and is followed by a pay check;
 * a failure becomes a pay result.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;

class ConsumeCallback
  implements BillingClient.PurchaseListener
{
  final PurchaseFinishedCallback owner;

  ConsumeCallback(PurchaseFinishedCallback owner)
  {
    this.owner = owner;
  }

  @Override
  public void onConsumeFinished(Purchase purchase, BillingResult result)
  {
    if ((result != null) && (result.isSuccess()))
    {
      if (GooglePayStrategy.getPayManager(this.owner.strategy) != null)
        GooglePayStrategy.getPayManager(this.owner.strategy).broadcastSuccess(purchase);
      GooglePayStrategy.dispatchPayCheck(this.owner.strategy);
      return;
    }
    // Response code 7 maps to -43; a null result or any other failing code maps to -1.
    int errCode = -1;
    if ((result != null) && (result.getResponseCode() == 7))
      errCode = -43;
    this.owner.strategy.notifyPayResult(false, errCode, GooglePayStrategy.getPayParams(this.owner.strategy));
  }
}
