package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;

/**
 * Consumes all pending purchases of the owning manager and broadcasts success for each.
 */
public class ConsumeMultiTask
  implements Runnable
{
  final GooglePayManager.PendingWorker owner;

  public ConsumeMultiTask(GooglePayManager.PendingWorker owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    GooglePayManager.dispatchPendingOf(this.owner.this$0, new ConsumeMultiCallback(this));
  }
}
