/*
 * Connects the hosting activity's lifecycle to the pay manager. Results with request code 1000,
 * the code LaunchPurchaseTask uses, go to handleActivityResult, and on destroy the strategy's pay
 * handler is removed from the SDK's event listeners.
 */
package com.galnotra.sdk;

import android.content.Intent;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;

public class PayActivityDelegate extends LifeCycleObserver
{
  final GooglePayStrategy strategy;

  public PayActivityDelegate(GooglePayStrategy strategy, String name)
  {
    super(name);
    this.strategy = strategy;
  }

  @Override
  protected void onActivityResult2(int requestCode, int resultCode, Intent data)
  {
    if ((requestCode == 1000) && (GooglePayStrategy.getPayManager(this.strategy) != null))
      GooglePayStrategy.getPayManager(this.strategy).handleActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy()
  {
    SdkRuntime.getInstance().removeEventListener(GooglePayStrategy.getPayHandler(this.strategy));
  }
}
