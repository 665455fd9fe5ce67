/*
 * Starts the store purchase flow for the item named in the pay parameters, with a payload that
 * PayContextHelper builds from their "context" entry.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;

public class LaunchPurchaseTask
  implements Runnable
{
  final GooglePayStrategy strategy;

  public LaunchPurchaseTask(GooglePayStrategy strategy)
  {
    this.strategy = strategy;
  }

  @Override
  public void run()
  {
    if (GooglePayStrategy.getPayManager(this.strategy) != null)
    {
      // An item type of 2 buys a subscription ("subs"); any other value buys a one-time item
      // ("inapp").
      String itemType = GooglePayStrategy.getItemType(this.strategy) == 2 ? "subs" : "inapp";
      String payload = PayContextHelper.buildContextJson(GooglePayStrategy.getPayParams(this.strategy).get("context"));
      // Request code 1000 must match PayActivityDelegate, which forwards only that code to
      // handleActivityResult.
      if (!GooglePayStrategy.getPayManager(this.strategy).launchPurchaseFlow(this.strategy.getActivity(), GooglePayStrategy.getPayParams(this.strategy).get("pay_item_id"), itemType, 1000, GooglePayStrategy.getPayCallback(this.strategy), payload))
      {
        // A failed launch is reported as -45, and the manager is asked to initialize again.
        this.strategy.notifyPayResult(false, -45, GooglePayStrategy.getPayParams(this.strategy));
        GooglePayStrategy.getPayManager(this.strategy).scheduleInit();
      }
    }
    else
    {
      this.strategy.notifyPayResult(false, -1, GooglePayStrategy.getPayParams(this.strategy));
    }
  }
}
