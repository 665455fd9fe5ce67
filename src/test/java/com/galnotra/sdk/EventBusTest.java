/*
 * Tests SdkRuntime's event dispatch. Observers subclassing StatusObserver, RangeObserver and
 * PayloadObserver record each callback as a string or value. The tests can then assert which
 * observer got an event, with which arguments, and whether delivery happened inside dispatchEvent
 * or only after the main looper ran. Each test removes its listeners at the end, because the
 * runtime is a shared singleton.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

  static class Status extends StatusObserver {
    final List<String> calls = new ArrayList<>();

    @Override
    protected void onSuccess(int requestCode, int statusCode, Map<String, String> params) {
      // Records request code, status code and the "k" parameter, so a single string shows that all
      // three arrived.
      calls.add("ok " + requestCode + " " + statusCode + " " + params.get("k"));
    }

    @Override
    protected void onFailure(int requestCode, int statusCode, Map<String, String> params) {
      calls.add("fail " + requestCode + " " + statusCode);
    }
  }

  /**
   * Only onFailure is overridden, so a success event reaching this observer leaves no trace.
   */
  static class Range extends RangeObserver {
    final List<String> calls = new ArrayList<>();

    @Override
    protected void onFailure(int requestCode, int statusCode, Map<String, String> params) {
      calls.add("fail " + requestCode + " " + statusCode);
    }
  }

  static class Payload extends PayloadObserver {
    final List<Object> calls = new ArrayList<>();

    @Override
    protected void onSuccess(int statusCode, Map<String, String> params, JSONObject payload) {
      calls.add(payload.optString("app_token"));
    }

    @Override
    protected void onFailure(int statusCode, Map<String, String> params, JSONObject payload) {
      // Adds the status code and then the payload, so a null payload shows up as a null second
      // element.
      calls.add(statusCode);
      calls.add(payload);
    }
  }

  @Test
  public void eventsReachTheObserversOfTheirCode() {
    SdkRuntime runtime = SdkRuntime.getInstance();
    Status status = new Status();
    Range range = new Range();
    // With TYPE_CURRENT_THREAD_SYNC, calls are checked right after dispatchEvent returns, with no
    // looper idling.
    runtime.addEventListener(status, Observer2.TYPE_CURRENT_THREAD_SYNC);
    runtime.addEventListener(range, Observer2.TYPE_CURRENT_THREAD_SYNC);
    Map<String, String> params = new HashMap<>();
    params.put("k", "v");

    runtime.dispatchEvent(7, true, 0, params);
    runtime.dispatchEvent(22, false, 113, params);

    // Each observer holds exactly one call, so each got only one of the two events: the success
    // for code 7 went to Status, and the failure for code 22 with status 113 went to Range.
    assertEquals(1, status.calls.size());
    assertEquals("ok 7 0 v", status.calls.get(0));
    assertEquals(1, range.calls.size());
    assertEquals("fail 22 113", range.calls.get(0));
    runtime.removeEventListener(status);
    runtime.removeEventListener(range);
  }

  @Test
  public void defaultDeliveryIsPostedToTheMainThread() throws Exception {
    SdkRuntime runtime = SdkRuntime.getInstance();
    Payload payload = new Payload();
    runtime.addEventListener(payload);
    runtime.dispatchEvent(2, true, 0, new HashMap<String, String>(), new JSONObject("{\"app_token\":\"t\"}"));
    // With the default delivery type, nothing arrives during dispatchEvent; the call lands only
    // after idleMainLooper runs the posted task.
    assertTrue(payload.calls.isEmpty());
    ShadowLooper.idleMainLooper();
    assertEquals("t", payload.calls.get(0));
    runtime.removeEventListener(payload);
  }

  @Test
  public void payloadFailureWithoutPayload() {
    // RegisterHandler reports a failed registration with three results and no payload.
    SdkRuntime runtime = SdkRuntime.getInstance();
    Payload payload = new Payload();
    runtime.addEventListener(payload, Observer2.TYPE_CURRENT_THREAD_SYNC);
    // The four-argument dispatchEvent carries no payload, yet the Payload observer still receives
    // the failure, with status -1 and a null payload.
    runtime.dispatchEvent(2, false, -1, new HashMap<String, String>());
    assertEquals(-1, payload.calls.get(0));
    assertNull(payload.calls.get(1));
    runtime.removeEventListener(payload);
  }
}
