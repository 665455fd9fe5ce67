/*
 * Covers several separate behaviours: SDKObserver's earnings update, ReportCenter sending one
 * mapped event to many collectors, NetworkDiagnoseDialog's static state after a cancel, the
 * reset-quick-login request path, a local properties file turning on debug, and the browser
 * panel's header animation on scroll and on drag. setField writes private or static fields by
 * reflection. freshRuntime clears the SdkRuntime singleton so that the next getInstance builds a
 * new runtime, whose init reads the config again. Tests that only need some initialised runtime
 * reuse the shared one instead.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkSlipsTest {

  /**
   * Only fields declared by cls itself are found, so an inherited field needs its declaring class,
   * as with View for mScrollY; owner is null for static fields.
   */
  private static void setField(Object owner, Class<?> cls, String name, Object value) throws Exception {
    Field f = cls.getDeclaredField(name);
    f.setAccessible(true);
    f.set(owner, value);
  }

  /**
   * Nulling the static instance makes getInstance build a new runtime; the application is attached
   * before the caller runs init, in the same order the other tests use.
   */
  private static SdkRuntime freshRuntime() throws Exception {
    setField(null, SdkRuntime.class, "instance", null);
    LilithSDK.getInstance().attachApplication(RuntimeEnvironment.getApplication());
    return SdkRuntime.getInstance();
  }

  @Test
  public void earningsCarryTodayAndSum() {
    final long[] got = new long[2];
    SDKObserver observer = new SDKObserver() {
      @Override
      protected void onEarningReset(long today, long sum) {
        got[0] = today;
        got[1] = sum;
      }
    };
    // Update 10 carries three values; the second and third, 5 and 9, must arrive as today and sum,
    // so the first is not taken for today.
    observer.onUpdate(10, new Object[] {3, 5L, 9L});
    assertEquals(5L, got[0]);
    assertEquals(9L, got[1]);
  }

  @Test
  public void aReporterWithoutMappingDoesNotStopTheOthers() throws Exception {
    final List<Integer> reached = new ArrayList<>();
    // reportEventTo is overridden to record each collector type it is called with, and it sends
    // nothing.
    ReportCenter center = new ReportCenter() {
      @Override
      public void reportEventTo(int collectorType, String realToken, String realName, String... args) {
        reached.add(collectorType);
      }
    };
    // No adjustToken: code 3 (Adjust) has no mapping; the others map to the adjust event name.
    setField(center, ReportCenter.class, "reportJson",
        "[{\"cpEventName\":\"login\",\"adjustEventName\":\"ev\",\"firebaseEventName\":\"fb\"}]");
    // reportJson holds one mapping for the event name login; reportEvent looks the name up there
    // and calls reportEventTo once for each collector it can map.
    center.reportEvent("login", "");
    // Eleven calls arrive in order, from 2 first and 4 second to 13 last, so the collector left
    // without a mapping did not end the loop.
    assertEquals(11, reached.size());
    assertEquals(Integer.valueOf(2), reached.get(0));
    assertEquals(Integer.valueOf(4), reached.get(1));
    assertEquals(Integer.valueOf(13), reached.get(10));
  }

  @Test
  public void cancelledDiagnoseDialogCanShowAgain() {
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    // state is static and outlives dialog instances, so it is zeroed before the test and again
    // after it.
    NetworkDiagnoseDialog.state = 0;
    new NetworkDiagnoseDialog(activity, true).show();
    Dialog first = ShadowDialog.getLatestDialog();
    // Cancelling and then idling the main looper lets the cancel handling run before the second
    // show.
    first.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    new NetworkDiagnoseDialog(activity, true).show();
    // A different latest dialog shows that the second show was not blocked by state the first one
    // left behind; state then reads 1.
    assertTrue(ShadowDialog.getLatestDialog() != first);
    assertEquals(1, NetworkDiagnoseDialog.state);
    NetworkDiagnoseDialog.state = 0;
  }

  @Test
  public void resetQuickLoginPostsToAnAbsolutePath() throws Exception {
    // A fresh, initialised runtime whose httpsEngine is replaced before the request thread reads
    // it.
    SdkRuntime runtime = freshRuntime();
    runtime.init(RuntimeEnvironment.getApplication());
    final List<String> paths = new ArrayList<>();
    // The replacement engine records the path given to postToDefaultHostLegacy and returns true
    // without any network call.
    setField(runtime, SdkRuntime.class, "httpsEngine", new HttpRequestEngine() {
      @Override
      public boolean postToDefaultHostLegacy(String path, Map<String, String> formData, ResponseCallback callback) {
        paths.add(path);
        return true;
      }
    });
    // run() is called directly, so the request happens on the test thread and paths is filled
    // before the assertion.
    new ResetQuickLoginThread(null, null, new HashMap<String, String>()).run();
    assertEquals("/api/sdk/account/reset_quick", paths.get(0));
  }

  @Test
  public void localPropertiesTurnOnDebug() throws Exception {
    // The properties file is written into AssetCopier's directory before the runtime is rebuilt
    // and initialised, so init sees it.
    File dir = new File(AssetCopier.getDirPath());
    dir.mkdirs();
    File props = new File(dir, "lilith_sdk_local.properties");
    try (FileWriter w = new FileWriter(props)) {
      w.write("lilith_sdk_is_debug=true\n");
    }
    SdkRuntime runtime = freshRuntime();
    runtime.init(RuntimeEnvironment.getApplication());
    assertTrue(runtime.isDebug());
    // Removed afterwards so that runtimes built later do not start in debug.
    props.delete();
  }

  @Test
  public void browserHeaderHidesAfterScrolling() throws Exception {
    SdkRuntime runtime = SdkRuntime.getInstance();
    // Same guard as the other tests that reuse the singleton: initialise only while it is still in
    // STATE_INIT.
    if (runtime.state == SdkRuntime.STATE_INIT) {
      LilithSDK.getInstance().attachApplication(RuntimeEnvironment.getApplication());
      runtime.init(RuntimeEnvironment.getApplication());
    }
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    View container = LayoutInflater.from(activity).inflate(R.layout.lilith_sdk_browser, null);
    WebBrowserPanel panel = new WebBrowserPanel(container);
    View header = container.findViewById(R.id.layout_header);
    header.setVisibility(View.VISIBLE);
    // The page has been scrolled well past the header's height.
    setField(container.findViewById(R.id.layout_scroll), View.class, "mScrollY", 2000);
    // With the offset far past the header, applyHeaderAnimation with true must start an animation
    // on the header, which getAnimation then exposes.
    WebBrowserPanel.applyHeaderAnimation(panel, true);
    assertNotNull(header.getAnimation());
  }

  @Test
  public void draggingThePageBringsTheHeaderBack() throws Exception {
    SdkRuntime runtime = SdkRuntime.getInstance();
    if (runtime.state == SdkRuntime.STATE_INIT) {
      LilithSDK.getInstance().attachApplication(RuntimeEnvironment.getApplication());
      runtime.init(RuntimeEnvironment.getApplication());
    }
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    View container = LayoutInflater.from(activity).inflate(R.layout.lilith_sdk_browser, null);
    new WebBrowserPanel(container);
    View page = container.findViewById(R.id.view_browser_view);
    View header = container.findViewById(R.id.layout_header);
    // A down at y 500, then moves to 400 and 300, is a 200 pixel upward drag over 100 ms,
    // dispatched straight to the page view so its touch handling runs without a real screen.
    long t = android.os.SystemClock.uptimeMillis();
    page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 500, 0));
    page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 100, 400, 0));
    page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, 100, 300, 0));
    // The test checks that the drag set an animation on the header, not the header's final
    // visibility.
    assertNotNull(header.getAnimation());
  }
}
