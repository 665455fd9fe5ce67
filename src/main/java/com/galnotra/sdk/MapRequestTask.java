/*
 * Carries one GET request's arguments so RequestDispatcher can post it to the main handler. When
 * it runs, it hands them unchanged to the runtime HTTPS engine's getHttp, whose callback receives
 * the result.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import java.util.Map;

class MapRequestTask implements Runnable{

    final RequestDispatcher owner;
    final String host;
    final int port;
    final String path;
    final Map params;
    final Bundle extras;
    final HttpRequestEngine.ResponseCallback callback;

    MapRequestTask(RequestDispatcher owner, String host, int port, String path, Map params, Bundle extras, HttpRequestEngine.ResponseCallback callback) {
        this.owner = owner;
        this.host = host;
        this.port = port;
        this.path = path;
        this.params = params;
        this.extras = extras;
        this.callback = callback;
    }

    @Override
    public void run() {
        // params may be null: requestServerList sends null params with the path /serverlist.txt.
        SdkRuntime.getInstance().getHttpsEngine().getHttp(this.host, this.port, this.path, this.params, this.extras, this.callback);
    }
}
