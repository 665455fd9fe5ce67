/*
 * Reports a failed lookup request with code -2 and the parameters stored on the callback.
 */
package com.galnotra.sdk;

class LookupFailureTask implements Runnable {
   final ServerLookup.LookupCallback callback;

   LookupFailureTask(ServerLookup.LookupCallback callback) {
      this.callback = callback;
   }

   @Override
   public void run() {
      this.callback.onResult(false, -2, this.callback.params);
   }
}
