/*
 * Reports a successful payment with code 0 and the strategy's pay parameters.
 * PurchaseFinishedCallback gives it to payWithItem as the success task.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;

class PurchaseSuccessTask
  implements Runnable
{
  final PurchaseFinishedCallback owner;

  PurchaseSuccessTask(PurchaseFinishedCallback owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    this.owner.strategy.notifyPayResult(true, 0, GooglePayStrategy.getPayParams(this.owner.strategy));
  }
}
