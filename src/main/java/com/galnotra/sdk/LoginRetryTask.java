/*
 * Runnable that login() gives to device-info collection. When run, it sends login request code 1
 * with the collected params and extras.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import java.util.Map;

class LoginRetryTask implements Runnable {
    final LoginHandler loginHandler;
    final Bundle extras;
    final Map params;

    LoginRetryTask(LoginHandler handler, Map map, Bundle bundle) {
        this.loginHandler = handler;
        this.params = map;
        this.extras = bundle;
    }

    @Override
    public void run() {
        this.loginHandler.sendRequestWithExtras(1, this.params, this.extras);
    }
}
