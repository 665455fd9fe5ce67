/*
 * Sends UserInfoApi's user info parameters as request 304 with no extras, off the caller's thread.
 */
package com.galnotra.sdk;

import java.util.Map;

class UserInfoThread extends Thread {
   final UserInfoApi api;
   final Map params;

   UserInfoThread(UserInfoApi api, Map map) {
      this.api = api;
      this.params = map;
   }

   @Override
   public void run() {
      api.sendRequestWithExtras(304, params, null);
   }
}
