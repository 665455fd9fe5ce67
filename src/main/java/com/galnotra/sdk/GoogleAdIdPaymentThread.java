/*
 * Finishes a purchase request off the caller's thread. It fetches the Google advertising ID, adds
 * it as device_id1 when non-empty, then sends request 40 with the given map and bundle.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.DeviceUtils;

import java.util.Map;

class GoogleAdIdPaymentThread extends Thread {
    final PaymentHandler paymentHandler;
    final Bundle extras;
    final Map params;

    GoogleAdIdPaymentThread(PaymentHandler handler, Map map, Bundle bundle) {
        this.paymentHandler = handler;
        this.params = map;
        this.extras = bundle;
    }

    @Override
    public void run() {
        // The lookup runs on this worker thread rather than on the thread that called
        // startPurchase.
        String googleAdvertisingId = DeviceUtils.getGoogleAdId(SdkRuntime.getInstance().getContext());
        if (!TextUtils.isEmpty(googleAdvertisingId)) {
            // The map passed in is changed directly, so the caller's params map gains this key.
            this.params.put("device_id1", googleAdvertisingId);
        }
        this.paymentHandler.sendRequestWithExtras(40, this.params, this.extras);
    }
}
