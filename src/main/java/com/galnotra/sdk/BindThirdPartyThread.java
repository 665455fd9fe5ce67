/*
 * Sends UserInfoApi's third-party binding parameters as request 305 with no extras, off the
 * caller's thread.
 */
package com.galnotra.sdk;

import java.util.Map;

class BindThirdPartyThread extends Thread {
   final UserInfoApi api;
   final Map params;

   BindThirdPartyThread(UserInfoApi userInfoApi, Map map) {
      api = userInfoApi;
      params = map;
   }

   @Override
   public void run() {
      api.sendRequestWithExtras(305, params, null);
   }
}
