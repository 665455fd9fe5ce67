/*
 * Reports a failed payment with code -51 to the strategy whenever the dialog it is attached to is
 * cancelled, passing along the strategy's current pay parameters.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;

public class CancelListener
  implements DialogInterface.OnCancelListener
{
  final GooglePayStrategy strategy;

  public CancelListener(GooglePayStrategy strategy)
  {
    this.strategy = strategy;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    this.strategy.notifyPayResult(false, -51, GooglePayStrategy.getPayParams(this.strategy));
  }
}
