/*
 * Records the server's answer to a Facebook login-token upload as a fresh ResultState on the
 * FacebookLoginManager. Each reply replaces the previous state object before setting it, so no
 * earlier result carries over.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginManager;
import com.galnotra.sdk.common.util.LogUtils;

public class FacebookTokenCallback implements HttpRequestEngine.ResponseCallback {

    final FacebookLoginManager manager;

    public FacebookTokenCallback(final FacebookLoginManager manager){
        this.manager = manager;
    }

    @Override
    public void onSuccess(int status_code, String respData, Bundle extras) {
        // Set before parsing, so the manager holds the new state even when the reply cannot be
        // parsed.
        FacebookLoginManager.setState(manager, new FacebookLoginManager.ResultState());
        final HttpRequestEngine.ApiResponse response = HttpRequestEngine.ApiResponse.parse(respData);
        // Codes: -1 when the body cannot be parsed, 0 on success, the server's own code on a
        // failed reply, and -2 in onError for transport failures.
        if(response == null){
            //Failure
            FacebookLoginManager.ResultState.setState(FacebookLoginManager.getState(manager), false, -1);
        } else {
            if(response.isSuccess()){
                LogUtils.d("FacebookLoginManager", "login token sent success");
                FacebookLoginManager.ResultState.setState(FacebookLoginManager.getState(manager), true, 0);
            } else {
                //failureCode
                FacebookLoginManager.ResultState.setState(FacebookLoginManager.getState(manager), false, response.getCode());
            }
        }
    }

    @Override
    public void onError(int status_code, Exception e, Bundle extras) {
        FacebookLoginManager.setState(manager, new FacebookLoginManager.ResultState());
        FacebookLoginManager.ResultState.setState(FacebookLoginManager.getState(manager), false, -2);
    }


}
