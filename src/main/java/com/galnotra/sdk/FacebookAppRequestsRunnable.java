/*
 * Sends a Facebook app-requests payload to the SDK server when run, so the post can be handed to a
 * thread or handler instead of being made inline. The caller's response callback is wrapped in a
 * RequestDispatcher that gets the same path and params.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginManager;

import java.util.Map;

public class FacebookAppRequestsRunnable implements Runnable {
    final FacebookLoginManager manager;
    final Map params;
    final HttpRequestEngine.ResponseCallback callback;

    public FacebookAppRequestsRunnable(final FacebookLoginManager manager,
                                       final Map params,
                                       final HttpRequestEngine.ResponseCallback callback){
        this.manager = manager;
        this.params = params;
        this.callback = callback;
    }

    /**
     * The endpoint path appears twice in run, once for the post and once for the dispatcher, so
     * both copies must change together.
     */
    @Override
    public void run() {
        // The ActionRegistry.ApiConstants.getServerPort() value is passed so RequestDispatcher can rebuild the request.
        SdkRuntime.getInstance().getHttpsEngine().postToDefaultHostLegacy(
                "/api/sdk/relation/app_requests",
                params,
                new RequestDispatcher(callback,
                        ActionRegistry.ApiConstants.getServerPort(), "/api/sdk/relation/app_requests", params));
    }
}
