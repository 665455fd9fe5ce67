/*
 * Turns a raw lookup reply into a single onResult call. A failed API code is passed through
 * unchanged, while a successful reply sets the server type from its region field.
 */
package com.galnotra.sdk;

import org.json.JSONObject;

class LookupSuccessTask implements Runnable {
   final ServerLookup.LookupCallback callback;
   final String response;

   LookupSuccessTask(ServerLookup.LookupCallback callback, String response) {
      this.callback = callback;
      this.response = response;
   }

   @Override
   public void run() {
      HttpRequestEngine.ApiResponse resp = HttpRequestEngine.ApiResponse.parse(this.response);
      // A reply that cannot be parsed, or one without JSON, reports -1.
      if (resp != null && resp.getJson() != null) {
         if (!resp.isSuccess()) {
            this.callback.onResult(false, resp.getCode(), this.callback.params);
         } else {
            JSONObject json = resp.getJson();
            // Without stored parameters the lookup fails with -1 even when the server reported
            // success.
            if (this.callback.params == null) {
               this.callback.onResult(false, -1, this.callback.params);
            } else if (ActionRegistry.ApiConstants.setServerType(json.has("region") ? json.optInt("region") : 0)) {
               this.callback.onResult(true, 0, this.callback.params);
            } else {
               this.callback.onResult(false, -1, this.callback.params);
            }
         }
      } else {
         this.callback.onResult(false, -1, this.callback.params);
      }

   }
}
