/*
 * Asks the manager to dispatch its pending purchases with a ConsumeMultiCallback, which broadcasts
 * each consumed purchase.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;

public class ConsumeMultiTask
  implements Runnable
{
  final GooglePayManager owner;

  public ConsumeMultiTask(GooglePayManager owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    GooglePayManager.dispatchPendingOf(this.owner, new ConsumeMultiCallback(this));
  }
}
