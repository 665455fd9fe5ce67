/*
 * Sends player code requests: assocCode as request 4 and verifyCode as request 7. Both carry the
 * player id, a digest of the password and the code, and either reply is reported through
 * dispatchEvent.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayerCodeApi extends BaseProtoHandler {
   public void assocCode(String playerId, String password, String code, int assocType) {
      // Any empty argument makes the call return silently, with no request and no event.
      if (!TextUtils.isEmpty(playerId) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(code)) {
         Map params = new HashMap();
         SdkRuntime.getInstance().fillBaseParams(params);
         params.put("player_id", playerId);
         // Only the digest of the password plus a fixed suffix is sent. Both methods build it the
         // same way, so one password yields one value.
         params.put("pass", CryptoUtils.digest(password + "PassHandler"));
         params.put("code", code);
         // The association type is sent as its decimal string; for example, 3 becomes "3".
         params.put("assoc_type", "" + assocType);
         this.sendRequest(4, params);
      }
   }

   public void verifyCode(String playerId, String password, String code) {
      if (!TextUtils.isEmpty(playerId) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(code)) {
         Map params = new HashMap();
         SdkRuntime.getInstance().fillBaseParams(params);
         params.put("player_id", playerId);
         params.put("pass", CryptoUtils.digest(password + "PassHandler"));
         params.put("code", code);
         this.sendRequest(7, params);
      }
   }

   @Override
   protected void handleResponse(int requestCode, Map<String, String> params, Bundle extras, boolean success, int errCode, JSONObject resp) {
      switch(requestCode) {
      case 4:
      case 7:
         // Success reports error code 0, failure passes the server's code, and other request codes
         // are ignored.
         if (success) {
            this.dispatchEvent(requestCode, true, 0, params);
         } else {
            this.dispatchEvent(requestCode, false, errCode, params);
         }
      default:
      }
   }
}
