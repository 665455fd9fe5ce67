/*
 * Maps the store's purchase-finished callback to a pay result for the strategy. A successful
 * purchase goes on through payWithItem with PurchaseSuccessTask and PurchaseFailTask. A failed one
 * is turned into an SDK error code, except that an already-owned item is first consumed through
 * ConsumeCallback.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;
import com.galnotra.sdk.common.util.LogUtils;

public class PurchaseFinishedCallback
  implements BillingClient.PayListener
{
  final GooglePayStrategy strategy;

  public PurchaseFinishedCallback(GooglePayStrategy strategy)
  {
    this.strategy = strategy;
  }

  @Override
  public void onIabPurchaseFinished(BillingResult result, Purchase purchase)
  {
    if (result != null)
    {
      LogUtils.d("GooglePayStrategy", "onIabPurchaseFinished, response = " + result.getResponseCode() + ", message = " + result.getMessage());
      if (result.isSuccess())
      {
        PurchaseSuccessTask successTask = new PurchaseSuccessTask(this);
        PurchaseFailTask failTask = new PurchaseFailTask(this);
        // When payWithItem returns false, -1 is reported at once.
        if (GooglePayStrategy.payWithItem(this.strategy, purchase, null, successTask, failTask))
          LogUtils.d("GooglePayStrategy", "onIabPurchaseFinished, Purchase = " + purchase.toString() + "sign = " + purchase.getSignature());
        else
          this.strategy.notifyPayResult(false, -1, GooglePayStrategy.getPayParams(this.strategy));
      }
      else
      {
        int payStatus = result.getResponseCode();
        switch (payStatus)
        {
        // Any code without its own case is logged and reported as -1.
        default:
          if (GooglePayStrategy.getPayType(this.strategy) != null)
            LogUtils.re(GooglePayStrategy.getPayType(this.strategy).name(), "Pay failed, errCode = " + result.getResponseCode());
          this.strategy.notifyPayResult(false, -1, GooglePayStrategy.getPayParams(this.strategy));
          break;
        case 7:
          // Item already owned: try to consume it before reporting failure
          ConsumeCallback consumeCallback = new ConsumeCallback(this);
          Runnable failRunnable = new ItemOwnedFailTask(this);
          // payWithItemId consumes the owned item with ConsumeCallback; when it returns false,
          // ItemOwnedFailTask runs at once and reports -43.
          if (!GooglePayStrategy.payWithItemId(this.strategy, GooglePayStrategy.getPayParams(this.strategy).get("pay_item_id"), consumeCallback, null, failRunnable))
            failRunnable.run();
          break;
        // Codes -1005 and 1 both become -40, which ErrorHandlerTask shows nothing for.
        case -1005:
          this.strategy.notifyPayResult(false, -40, GooglePayStrategy.getPayParams(this.strategy));
          break;
        case 1:
          this.strategy.notifyPayResult(false, -40, GooglePayStrategy.getPayParams(this.strategy));
          break;
        // Code 4 is logged and becomes -44; as the last case it needs no break.
        case 4:
          if (GooglePayStrategy.getPayType(this.strategy) != null)
            LogUtils.re(GooglePayStrategy.getPayType(this.strategy).name(), "Pay failed, errCode = " + result.getResponseCode());
          this.strategy.notifyPayResult(false, -44, GooglePayStrategy.getPayParams(this.strategy));
        }
      }
    }
    else
    {
      this.strategy.notifyPayResult(false, -1, GooglePayStrategy.getPayParams(this.strategy));
    }
  }
}
