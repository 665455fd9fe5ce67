/*
 * Reports the item-owned failure. It logs code 7 under the current pay type's name when a pay type
 * is set, then notifies the strategy of a failed payment with code -43.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;
import com.galnotra.sdk.common.util.LogUtils;

class ItemOwnedFailTask
  implements Runnable
{
  final PurchaseFinishedCallback owner;

  ItemOwnedFailTask(PurchaseFinishedCallback owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    if (GooglePayStrategy.getPayType(this.owner.strategy) != null)
      LogUtils.re(GooglePayStrategy.getPayType(this.owner.strategy).name(), "Pay failed, errCode = " + 7);
    this.owner.strategy.notifyPayResult(false, -43, GooglePayStrategy.getPayParams(this.owner.strategy));
  }
}
