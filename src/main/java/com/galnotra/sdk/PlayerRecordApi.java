/*
 * Sends player record requests 20 to 24 (fetch, link, bind, unbind and query) and reports each
 * reply through dispatchEvent with its request code. Bind and unbind also need the logged-in
 * user's uid and token. Without a user they skip the network and call handleResponse directly with
 * failure code -3. An empty id or player id makes any method return with no request or event.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayerRecordApi extends BaseProtoHandler {
   public void fetchRecord(String id) {
      if (!TextUtils.isEmpty(id)) {
         Map params = new HashMap();
         SdkRuntime.getInstance().fillBaseParams(params);
         params.put("id", id);
         this.sendRequest(20, params);
      }
   }

   public void linkPlayer(String playerId, int assocType) {
      if (!TextUtils.isEmpty(playerId)) {
         Map params = new HashMap();
         SdkRuntime.getInstance().fillBaseParams(params);
         params.put("player_id", playerId);
         // assocType is sent as its decimal string; for example, 2 becomes "2".
         params.put("assoc_type", "" + assocType);
         this.sendRequest(21, params);
      }
   }

   public void bindRecord(String id) {
      if (!TextUtils.isEmpty(id)) {
         Map params = new HashMap();
         User user = ((UserSessionManager)SdkRuntime.getInstance().getManager(0)).getUser();
         if (user != null) {
            params.put("app_uid", user.getAppUid() + "");
            params.put("app_token", user.getAppToken());
            SdkRuntime.getInstance().fillBaseParams(params);
            params.put("id", id);
            // Binding always sends association type 0, unlike linkPlayer, which takes it from the
            // caller.
            params.put("assoc_type", "0");
            this.sendRequest(22, params);
         } else {
            // Nothing has been put into params on this path, so the failure event carries an empty
            // map.
            this.handleResponse(22, params, null, false, -3, null);
         }
      }
   }

   public void unbindRecord(String id) {
      if (!TextUtils.isEmpty(id)) {
         Map params = new HashMap();
         User user = ((UserSessionManager)SdkRuntime.getInstance().getManager(0)).getUser();
         if (user != null) {
            params.put("app_uid", user.getAppUid() + "");
            params.put("app_token", user.getAppToken());
            SdkRuntime.getInstance().fillBaseParams(params);
            params.put("id", id);
            this.sendRequest(23, params);
         } else {
            // As in bindRecord, the failure event carries an empty parameter map and code -3.
            this.handleResponse(23, params, null, false, -3, null);
         }
      }
   }

   public void queryPlayer(String playerId) {
      if (!TextUtils.isEmpty(playerId)) {
         Map params = new HashMap();
         SdkRuntime.getInstance().fillBaseParams(params);
         params.put("player_id", playerId);
         this.sendRequest(24, params);
      }
   }

   @Override
   protected void handleResponse(int requestCode, Map<String, String> params, Bundle extras, boolean success, int errCode, JSONObject resp) {
      switch(requestCode) {
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
         // Success reports code 0, failure passes the server's code, and other request codes are
         // ignored.
         if (success) {
            this.dispatchEvent(requestCode, true, 0, params);
         } else {
            this.dispatchEvent(requestCode, false, errCode, params);
         }
      default:
      }
   }
}
