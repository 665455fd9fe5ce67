/*
 * Builds parameters for user info (request 304) and third-party binding (request 305) and sends
 * each from its own new thread. Replies are reported through dispatchEvent. Both requests go out
 * even without a logged-in user, just without app_uid.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserInfoApi extends BaseProtoHandler {
   public void requestUserInfo() {
      Map params = new HashMap();
      SdkRuntime.getInstance().fillBaseParams(params);
      User user = ((UserSessionManager)SdkRuntime.getInstance().getManager(0)).getUser();
      if (user != null) {
         params.put("app_uid", String.valueOf(user.getAppUid()));
      }

      (new UserInfoThread(this, params)).start();
   }

   public void bindThirdParty(String verifier, String token, String tokenSecret) {
      Map params = new HashMap();
      SdkRuntime.getInstance().fillBaseParams(params);
      params.put("verifier", verifier);
      params.put("token", token);
      params.put("token_secret", tokenSecret);
      User user = ((UserSessionManager)SdkRuntime.getInstance().getManager(0)).getUser();
      if (user != null) {
         params.put("app_uid", String.valueOf(user.getAppUid()));
      }

      (new BindThirdPartyThread(this, params)).start();
   }

   @Override
   protected void handleResponse(int requestCode, Map<String, String> params, Bundle extras, boolean success, int errCode, JSONObject resp) {
      // Success passes the reply JSON to listeners, and failure passes the error code instead.
      // Other request codes are ignored.
      switch(requestCode) {
      case 304:
      case 305:
         if (success) {
            this.dispatchEvent(requestCode, true, params, resp);
         } else {
            this.dispatchEvent(requestCode, false, params, errCode);
         }
      default:
      }
   }
}
