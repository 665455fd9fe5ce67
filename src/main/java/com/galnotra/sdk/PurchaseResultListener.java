/*
 * Hands a server check result to the main thread, where PurchaseResultTask runs the success or
 * failure step. The success flag and the transaction set become that task's test and ownedSet
 * fields.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;

import java.util.Map;
import java.util.Set;

public class PurchaseResultListener extends PayRequestListener
{
  final BillingClient.PurchaseListener listener;
  final Runnable onFailure;
  final Runnable onSuccess;
  final GooglePayStrategy strategy;

  public PurchaseResultListener(GooglePayStrategy strategy, Runnable onSuccess, BillingClient.PurchaseListener listener, Runnable onFailure)
  {
    this.strategy = strategy;
    this.onSuccess = onSuccess;
    this.listener = listener;
    this.onFailure = onFailure;
  }

  @Override
  public void handleResult(Purchase purchase, Map<String, String> params, Bundle bundle, boolean success, int code, Set<String> transactions)
  {
    // The work is posted, not run here, so callbacks and toasts run on the main thread whatever
    // thread the reply arrives on.
    SdkRuntime.getInstance().getThreadManager().getMainHandler().post(new PurchaseResultTask(this, success, transactions, purchase));
  }
}
