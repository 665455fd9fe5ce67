package com.galnotra.sdk;

import java.util.HashMap;

class ShareLinkTask implements Runnable {

    final SdkRuntime owner;
    final HashMap params;
    final HttpClient.ResponseCallback callback;

    ShareLinkTask(SdkRuntime runtime, HashMap headers, HttpClient.ResponseCallback back) {
        this.owner = runtime;
        params = headers;
        callback = back;
    }

    @Override
    public void run() {
        // Debug builds request over plain HTTP; release builds use a single HTTPS attempt against
        // the same host, port and path.
        if (SdkRuntime.getInstance().isDebug()) {
            owner.getHttpsEngine().getHttp(ApiConstants.LED.getHost(), ApiConstants.LED.getPort(), "/sharelink", params, null, new RequestDispatcher(callback, ApiConstants.LED.getPort(), "/sharelink", params));
        } else {
            owner.getHttpsEngine().getHttpsOnce(ApiConstants.LED.getHost(), ApiConstants.LED.getPort(), "/sharelink", params, null, new RequestDispatcher(callback, ApiConstants.LED.getPort(), "/sharelink", params));
        }
    }
}
