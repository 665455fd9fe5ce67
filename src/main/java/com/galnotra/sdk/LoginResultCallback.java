/*
 * Lets a login strategy that intercepted a successful login resume it later. It holds the values
 * handleResponse computed. When the strategy reports back, it runs finishLogin then
 * redirectToRegion with them, optionally swapping in third-party info supplied by the strategy.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;

import java.util.Map;

import org.json.JSONObject;

class LoginResultCallback implements BaseLoginStrategy.LoginCallback {
    final LoginHandler loginHandler;
    final String accessToken;
    final JSONObject allInfo;
    final long uid;
    final int requestCode;
    final Map requestParams;
    final String region;
    final ThirdPartyLoginInfo thirdPartyInfo;

    LoginResultCallback(LoginHandler handler, ThirdPartyLoginInfo thirdPartyLoginInfo, long uid, String accessToken, int requestCode, Map map, JSONObject allInfo, String region) {
        this.loginHandler = handler;
        this.thirdPartyInfo = thirdPartyLoginInfo;
        this.uid = uid;
        this.accessToken = accessToken;
        this.requestCode = requestCode;
        this.requestParams = map;
        this.allInfo = allInfo;
        this.region = region;
    }

    @Override
    public void onLoginResult(boolean successful, User user, Bundle bundle) {
        ThirdPartyLoginInfo tPLInfo = this.thirdPartyInfo;
        // A ThirdPartyInfo entry in the bundle replaces the stored info, even when the entry's
        // value is null.
        if (bundle != null && bundle.containsKey("ThirdPartyInfo")) {
            tPLInfo = (ThirdPartyLoginInfo) bundle.getSerializable("ThirdPartyInfo");
        }
        this.loginHandler.finishLogin(user, this.uid, this.accessToken, tPLInfo, this.requestCode, this.requestParams, this.allInfo);
        this.loginHandler.redirectToRegion(this.region);
    }
}
