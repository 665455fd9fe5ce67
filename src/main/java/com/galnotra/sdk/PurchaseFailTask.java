/*
 * Reports a failed payment with code -1 and the strategy's pay parameters.
 * PurchaseFinishedCallback gives it to payWithItem as the fail task.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;

class PurchaseFailTask
  implements Runnable
{
  final PurchaseFinishedCallback owner;

  PurchaseFailTask(PurchaseFinishedCallback owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    try
    {
      User user = ((UserSessionManager)SdkRuntime.getInstance().getManager(0)).getUser();
      if (user != null)
      {
        String appUid = "" + user.getAppUid();
        user.getAppToken();
      }
    }
    catch (Exception e)
    {
      // Any exception while reading the user is printed, and the failure is still reported.
      e.printStackTrace();
    }
    this.owner.strategy.notifyPayResult(false, -1, GooglePayStrategy.getPayParams(this.owner.strategy));
  }
}
