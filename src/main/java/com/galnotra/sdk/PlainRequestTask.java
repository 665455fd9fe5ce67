/*
 * Holds one raw POST request that RequestDispatcher posts to the main handler when secure mode is
 * off; run forwards every field unchanged to the engine's postHttpRaw.
 */
package com.galnotra.sdk;

import android.os.Bundle;

class PlainRequestTask implements Runnable{

    final RequestDispatcher owner;
    final String host;
    final int port;
    /**
     * From RequestDispatcher, path receives the dispatcher's appId and params receives its app
     * secret.
     */
    final String path;
    final String params;
    final Bundle extras;
    final HttpRequestEngine.ResponseCallback callback;

    PlainRequestTask(RequestDispatcher owner, String host, int port, String path, String params, Bundle extras, HttpRequestEngine.ResponseCallback callback) {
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
        SdkRuntime.getInstance().getHttpsEngine().postHttpRaw(this.host, this.port, this.path, this.params, this.extras, this.callback);
    }
}
