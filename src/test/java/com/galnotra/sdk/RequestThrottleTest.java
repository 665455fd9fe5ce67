/*
 * Checks the shared throttle's cooldown on Robolectric's clock: one acquire per cooldown, a second
 * acquire refused at once, and acquiring allowed again after the cooldown has run out.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// a bare application: the SDK's background threads would move Robolectric's clock under the test
@Config(application = Application.class)
public class RequestThrottleTest {
  @Test
  public void oneRequestPerCooldown() {
    RequestThrottle throttle = RequestThrottle.getInstance();
    // The throttle is a shared instance, so the clock first moves past any cooldown an earlier use
    // left running.
    SystemClock.sleep(61000);
    assertTrue(throttle.tryAcquire());
    assertFalse(throttle.tryAcquire());
    // More than 59000 ms left right after acquiring, and success again after 61000 ms, so the
    // cooldown lies between those two figures.
    assertTrue(throttle.getRemainingCooldown() > 59000);
    SystemClock.sleep(61000);
    assertTrue(throttle.tryAcquire());
  }
}
