/*
 * Sends a purchase check to the pay server's purchase endpoint, adding the device's advertising id
 * as "device_id1" when it can be read.
 */
package com.galnotra.sdk;

import android.text.TextUtils;

import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;
import com.galnotra.sdk.common.util.DeviceUtils;

import java.util.Map;

public class PurchaseRequestTask
  implements Runnable
{
  final PayRequestListener callback;
  final GooglePayManager manager;
  final Map params;

  public PurchaseRequestTask(GooglePayManager manager, Map params, PayRequestListener callback)
  {
    this.manager = manager;
    this.params = params;
    this.callback = callback;
  }

  @Override
  public void run()
  {
    String googleAdId = DeviceUtils.getGoogleAdId(SdkRuntime.getInstance().getContext());
    // The id is put into the caller's own map, so the same params, id included, go both to the
    // request and, together with the callback, to RequestDispatcher.
    if (!TextUtils.isEmpty(googleAdId))
      this.params.put("device_id1", googleAdId);
    SdkRuntime.getInstance().getHttpsEngine().postToDefaultHostSimple("/api/sdk/pay/purchase", this.params, new RequestDispatcher(this.callback, ActionRegistry.ApiConstants.getServerPort(), "/api/sdk/pay/purchase", this.params));
  }
}
