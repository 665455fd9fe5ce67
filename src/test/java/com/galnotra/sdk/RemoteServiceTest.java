/*
 * Checks that a callback sent through RemoteService's parceling proxy is held under a token, and
 * that SdkRuntime.dispatchCallbackResult with that token reaches the callback with its success
 * flag, code and bundle.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

  /**
   * A minimal SdkRemoteProxy bound to Robolectric's application. handleIntent is left empty
   * because the test only uses the token path.
   */
  static class Service extends SdkRemoteProxy {
    Service() {
      super(RuntimeEnvironment.getApplication());
    }

    @Override
    public void handleIntent(Intent intent) {
    }
  }

  @Test
  public void callbackTokenIsAnsweredThroughTheBinder() throws Exception {
    Service service = new Service();
    // For a local binder, asInterface hands back the same object, so a direct call would skip
    // parceling; the proxy built below makes the call go through it.
    assertSame(service, RemoteService.RemoteServiceStub.asInterface(service));
    // The proxy parcels the call as another process would.
    RemoteService remote = new RemoteService.RemoteServiceStub.RemoteServiceProxy(service);
    final List<Object> results = new ArrayList<>();
    RemoteCallback callback = new RemoteCallback.RemoteCallbackStub() {
      @Override
      public void onResult(boolean success, int retCode, Bundle data) {
        results.add(success);
        results.add(retCode);
        results.add(data.getString("x"));
      }
    };
    String token = remote.fetchToken(callback);
    // Only the token's shape is checked: digits, an underscore and 1, for example "12345_1".
    assertTrue(token.matches("\\d+_1"));
    Bundle data = new Bundle();
    data.putString("x", "y");
    SdkRuntime.getInstance().dispatchCallbackResult(token, true, 7, data);
    assertEquals(true, results.get(0));
    assertEquals(7, results.get(1));
    assertEquals("y", results.get(2));
  }
}
