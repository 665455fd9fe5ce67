/*
 * Shows user feedback for a pay error code on the strategy's activity. Nothing is shown when the
 * activity is null or isError is true.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;

public class ErrorHandlerTask
  implements Runnable
{
  final int errCode;
  final boolean isError;
  final GooglePayStrategy strategy;

  public ErrorHandlerTask(GooglePayStrategy strategy, boolean isError, int errCode)
  {
    this.strategy = strategy;
    this.isError = isError;
    this.errCode = errCode;
  }

  @Override
  public void run()
  {
    Activity activity = this.strategy.getActivity();
    if ((activity == null) || (this.isError))
      return;
    switch (this.errCode)
    {
    default:
      InputValidator.showNetworkError(activity, this.errCode);
      return;
    // -45 is what LaunchPurchaseTask reports when the purchase flow cannot be launched.
    case -45:
      ToastHelper.makeTextRes(activity, R.string.lilith_sdk_err_google_pay_not_valid, 0).show();
      return;
    // -43 comes from the item-owned path and sends a broadcast of type 18 to the action named by
    // the SDK package name.
    case -43:
      Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(activity));
      intent.putExtra("type", 18);
      activity.sendBroadcast(intent);
      return;
    // -51 (a dialog cancel) and -40 are left silent.
    case -51:
    case -40:
      return;
    }
  }
}
