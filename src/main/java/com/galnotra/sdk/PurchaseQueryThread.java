/*
 * Worker thread started by createOrder that sends order request 303 with the prepared params and
 * no extras bundle.
 */
package com.galnotra.sdk;

import java.util.Map;

class PurchaseQueryThread extends Thread {
    final PaymentHandler paymentHandler;
    final Map params;

    PurchaseQueryThread(PaymentHandler handler, Map map) {
        this.paymentHandler = handler;
        this.params = map;
    }

    @Override
    public void run() {
        this.paymentHandler.sendRequestWithExtras(303, this.params, null);
    }
}
