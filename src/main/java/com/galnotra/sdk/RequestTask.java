/*
 * A runnable that BaseProtoHandler.sendRequestToUrl posts to the request thread. When it runs, it
 * sends the params through the HTTPS engine's postToDefaultHost, passing a RequestDispatcher that
 * wraps the owner's ResponseCallback together with the server port, the command's registered URL
 * and the params.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import java.util.Map;

class RequestTask implements Runnable {
    final BaseProtoHandler owner;
    final String url;
    final Map params;
    final Bundle bundle;
    final int cmd;

    /**
     * The argument order is handler, url, params, extras, cmd, which differs from
     * sendRequestToUrl, where cmd comes first.
     */
    RequestTask(BaseProtoHandler baseProtoHandler, String s, Map map, Bundle bundle1, int i) {
        super();
        owner = baseProtoHandler;
        url = s;
        params = map;
        bundle = bundle1;
        cmd = i;
    }

    @Override
    public void run() {
        // The dispatcher receives the default port and the cmd's configured URL along with the
        // params.
        SdkRuntime.getInstance()
                .getHttpsEngine()
                .postToDefaultHost(
                        url,
                        params,
                        bundle,
                        new RequestDispatcher(
                                owner.new ResponseCallback(cmd, params),
                                ActionRegistry.ApiConstants.getServerPort(),
                                ActionRegistry.ApiConstants.REQUEST_URLS.get(cmd),
                                params));
    }
}
