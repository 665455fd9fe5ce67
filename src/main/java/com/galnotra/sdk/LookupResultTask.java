/*
 * Delivers a lookup result that is already decided (success flag, code and parameters) to the
 * callback. ServerLookup runs it on the callback executor, the same executor used for HTTP
 * replies.
 */
package com.galnotra.sdk;

import java.util.Map;

final class LookupResultTask implements Runnable {
   final ServerLookup.LookupCallback callback;
   final boolean success;
   final int code;
   final Map params;

   LookupResultTask(ServerLookup.LookupCallback callback, boolean success, int code, Map params) {
      this.callback = callback;
      this.success = success;
      this.code = code;
      this.params = params;
   }

   @Override
   public void run() {
      this.callback.onResult(this.success, this.code, this.params);
   }
}
