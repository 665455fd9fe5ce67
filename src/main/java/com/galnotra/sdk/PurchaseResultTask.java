/*
 * Finishes a checked purchase on the main thread. When test, the success flag, is true, it runs
 * onSuccess. It then either consumes the purchase or, if the purchase's order id is not among the
 * returned transactions, tells the listener the item is already owned and queues the purchase as
 * pending. When test is false, it runs onFailure.
 */
package com.galnotra.sdk;

import android.os.Handler;
import android.os.Looper;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;

import java.util.Set;

class PurchaseResultTask
  implements Runnable
{
  final Set ownedSet;
  final Purchase purchase;
  final boolean test;
  final PurchaseResultListener owner;

  PurchaseResultTask(PurchaseResultListener owner, boolean test, Set ownedSet, Purchase purchase)
  {
    this.owner = owner;
    this.test = test;
    this.ownedSet = ownedSet;
    this.purchase = purchase;
  }

  @Override
  public void run()
  {
    if (this.test)
    {
      if (this.owner.onSuccess != null)
        this.owner.onSuccess.run();
      // Consuming needs a pay manager, a non-null set and purchase, and the order id in the set.
      // The purchase leaves the pending entries right after consumeItem is started.
      if ((GooglePayStrategy.getPayManager(this.owner.strategy) != null) && (this.ownedSet != null) && (this.purchase != null) && (this.ownedSet.contains(this.purchase.getOrderId())))
      {
        if (this.purchase.isTest())
          new Handler(Looper.getMainLooper()).post(new TestOrderToast(this));
        GooglePayStrategy.getPayManager(this.owner.strategy).consumeItem(this.purchase, this.owner.listener);
        GooglePayStrategy.getPayManager(this.owner.strategy).removePending(this.purchase.getOrderId());
      }
      else
      {
        // Code 7 makes a ConsumeCallback listener report -43. The purchase is then kept pending
        // and waiters are woken.
        if (this.owner.listener != null)
          this.owner.listener.onConsumeFinished(this.purchase, new BillingResult(7, "item already owned"));
        if (GooglePayStrategy.getPayManager(this.owner.strategy) != null)
        {
          GooglePayStrategy.getPayManager(this.owner.strategy).addPending(this.purchase);
          GooglePayStrategy.getPayManager(this.owner.strategy).wakeWaiters();
        }
      }
    }
    else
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
        e.printStackTrace();
      }
      if (this.owner.onFailure != null)
        this.owner.onFailure.run();
    }
  }
}
