/*
 * Runnable that the proxy's points-spending call puts on the SDK executor. It posts the prepared
 * params to the default host, and ConsumePointsCallback reports back through owner and listener.
 */
package com.galnotra.sdk;

import java.util.Map;

/**
 * 消费积分请求逻辑
 */

final class ConsumePointsTask implements Runnable {

    final SdkRemoteProxy owner;
    final RemoteCallback listener;
    final Map params;

    ConsumePointsTask(SdkRemoteProxy owner, RemoteCallback listener, Map params) {
        super();
        this.owner = owner;
        this.listener = listener;
        this.params = params;
    }

    @Override
    public void run() {
        ConsumePointsCallback callback = new ConsumePointsCallback(this);
        // The path and params go both to the post and to the RequestDispatcher wrapping the
        // callback, so the two must change together.
        SdkRuntime.getInstance().getHttpsEngine().postToDefaultHostLegacy("/api/sdk/pay/consume_lilith_points", params,
            new RequestDispatcher(callback, ActionRegistry.ApiConstants.getServerPort(), "/api/sdk/pay/consume_lilith_points", params));
    }
}
