/*
 * Submits a name and Alipay account for the logged-in user as request 301 and reports the outcome
 * through dispatchEvent. Without a logged-in user no request is sent, and handleResponse is called
 * directly with failure code -3 so the caller still gets a result event.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AlipayApi extends BaseProtoHandler {
   public void submitAlipay(String name, String alipay) {
      // An empty name or account makes the call return with no request and no event.
      if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(alipay)) {
         Map params = new HashMap();
         SdkRuntime.getInstance().fillBaseParams(params);
         User user = ((UserSessionManager)SdkRuntime.getInstance().getManager(0)).getUser();
         if (user == null) {
            this.handleResponse(301, params, null, false, -3, null);
         } else {
            params.put("app_uid", String.valueOf(user.getAppUid()));
            params.put("app_token", user.getAppToken());
            params.put("name", name);
            params.put("alipay_account", alipay);
            this.sendRequest(301, params);
         }
      }
   }

   @Override
   protected void handleResponse(int requestCode, Map<String, String> params, Bundle extras, boolean success, int errCode, JSONObject resp) {
      // Only request 301 is reported; success always carries error code 0.
      if (requestCode == 301) {
         if (success) {
            this.dispatchEvent(requestCode, true, 0, params);
         } else {
            this.dispatchEvent(requestCode, false, errCode, params);
         }
      }

   }
}
