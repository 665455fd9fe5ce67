/*
 * Process-wide limiter that admits one request per 60-second window. It measures time on the
 * elapsed-realtime clock, which keeps counting through device sleep and is unaffected by
 * wall-clock changes.
 */
package com.galnotra.sdk;

import android.os.SystemClock;

public class RequestThrottle {
  private volatile long nextAllowedTime = 0;
  private static final long COOLDOWN_MS = 60000;
  private static volatile RequestThrottle instance;
  public static RequestThrottle getInstance() {
    if (instance == null) {
      synchronized (RequestThrottle.class) {
        if (instance == null) {
          instance = new RequestThrottle();
        }
      }
    }
    return instance;
  }
  private RequestThrottle() {
  }
  public long getRemainingCooldown() {
    // Positive while cooling down. Once it reaches zero or below, the next tryAcquire succeeds
    // only after the value has gone negative.
    return nextAllowedTime - SystemClock.elapsedRealtime();
  }
  public boolean tryAcquire() {
    long nowMs = SystemClock.elapsedRealtime();
    // Worked example: a first call at 5000 ms passes, because the window starts at 0, and sets the
    // next allowed time to 65000. Every call up to and including 65000 then returns false.
    if (nowMs > nextAllowedTime) {
      nextAllowedTime = nowMs + COOLDOWN_MS;
      return true;
    }
    return false;
  }

}
