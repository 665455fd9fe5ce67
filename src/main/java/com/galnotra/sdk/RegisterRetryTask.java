/*
 * Runnable that register() passes to device-info collection. When run, it sends registration
 * request code 2 with the collected params and the user_name and type extras.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import java.util.Map;

class RegisterRetryTask implements Runnable {
    final RegisterHandler registerHandler;
    final Bundle extras;
    final Map params;

    RegisterRetryTask(RegisterHandler handler, Map map, Bundle bundle) {
        this.registerHandler = handler;
        this.params = map;
        this.extras = bundle;
    }

    @Override
    public void run() {
        this.registerHandler.sendRequestWithExtras(2, this.params, this.extras);
    }
}
