/*
 * Posts the server lookup request over HTTPS. It first stores the parameters on the callback, so
 * the later success or failure task can report them back.
 */
package com.galnotra.sdk;

import java.util.Map;

final class LookupRequestTask implements Runnable {
   final ServerLookup.LookupCallback callback;
   final Map params;

   LookupRequestTask(ServerLookup.LookupCallback callback, Map params) {
      this.callback = callback;
      this.params = params;
   }

   @Override
   public void run() {
      if (this.callback != null) {
         this.callback.setParams(this.params);
      }

      SdkRuntime.getInstance().getHttpsEngine().postHttp("dist-us-t1.service.example", 8088, "/api/sdk/dist/lookup", this.params, null, this.callback);
   }
}
