/*
 * Fetches the signed-in Facebook user's profile from the Graph API over HTTPS when run, sending
 * params as the query string. The reply goes to FacebookProfileCallback, which writes into this
 * object's userInfo and then reports through callback.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.model.ThirdPartyUserInfo;
import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginManager;

import java.util.Map;

public class FacebookProfileRequestRunnable implements Runnable {
    final FacebookLoginManager manager;
    final Map params;
    final ThirdPartyUserInfo userInfo;
    final GoogleClient callback;

    public FacebookProfileRequestRunnable(final FacebookLoginManager manager,
                                          final Map params,
                                          final ThirdPartyUserInfo userInfo,
                                          final GoogleClient callback){
        this.manager = manager;
        this.params = params;
        this.userInfo = userInfo;
        this.callback = callback;
    }

    @Override
    public void run() {
        SdkRuntime.getInstance().getHttpsEngine().getHttpsWithQuery(
                "graph.facebook.com",
                443,
                "/v2.8/me",
                params,
                null,
                new FacebookProfileCallback(this),
                3);
    }
}
