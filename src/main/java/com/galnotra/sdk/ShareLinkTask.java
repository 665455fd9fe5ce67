/*
 * Sends a request to /sharelink on the ActionRegistry host and port with the given params. It goes
 * through getHttp in debug mode and getHttpsOnce otherwise. Both paths wrap the callback in a
 * RequestDispatcher that carries the same port, path and params.
 */
package com.galnotra.sdk;

import java.util.HashMap;

class ShareLinkTask implements Runnable {

    final SdkRuntime owner;
    final HashMap params;
    final HttpRequestEngine.ResponseCallback callback;

    ShareLinkTask(SdkRuntime runtime, HashMap headers, HttpRequestEngine.ResponseCallback back) {
        this.owner = runtime;
        params = headers;
        callback = back;
    }

    @Override
    public void run() {
        if (SdkRuntime.getInstance().isDebug()) {
            owner.getHttpsEngine().getHttp(ActionRegistry.ApiConstants.getLedHost(), ActionRegistry.ApiConstants.getLedPort(), "/sharelink", params, null, new RequestDispatcher(callback, ActionRegistry.ApiConstants.getLedPort(), "/sharelink", params));
        } else {
            owner.getHttpsEngine().getHttpsOnce(ActionRegistry.ApiConstants.getLedHost(), ActionRegistry.ApiConstants.getLedPort(), "/sharelink", params, null, new RequestDispatcher(callback, ActionRegistry.ApiConstants.getLedPort(), "/sharelink", params));
        }
    }
}
