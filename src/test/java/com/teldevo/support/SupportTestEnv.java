package com.teldevo.support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import com.teldevo.support.core.LifecycleCallbacks;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.service.DaikeBackgroundService;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Observer;
import java.util.concurrent.Callable;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;
import stubserver.SupportApi;

/**
 * Starts the stand-in server and the kit once per sandbox as DaikeCustomerService does (initialize, then login), with
 * the kit's own base setting (cache key local_webapi_base) pointed at the stand-in. The kit's singletons live as long
 * as the sandbox and other tests that start the SDK start the kit without that setting, so the kit's test classes
 * run in a sandbox of their own (@GraphicsMode(NATIVE); the default is LEGACY).
 */
final class SupportTestEnv {
  static final String USER = "player-1";
  private static SupportApi api;

  private SupportTestEnv() {}

  static SupportApi start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    if (api != null) {
      // Robolectric makes a new Application per test; the kit stays registered as on the process's one.
      app.registerActivityLifecycleCallbacks(LifecycleCallbacks.getInstance());
      return api;
    }
    api = SupportApi.register(StubServer.start());
    Cache.init(app);
    Cache.getInstance().put("local_webapi_base", api.getBaseUrl());
    Support.initialize(app, SupportApi.TOKEN, SupportApi.SECRET, SupportApi.APP_ID);
    login(USER);
    return api;
  }

  /** Logs in and waits for the login to end: it always ends with a FAQ sync result to the observers. */
  static void login(String user) throws Exception {
    final int[] results = {0};
    Observer observer = (o, arg) -> results[0]++;
    DaikeBackgroundService.getInstance().addObserver(observer);
    Support.login(user, "Ann", null);
    waitFor("login of " + user, () -> results[0] > 0);
    DaikeBackgroundService.getInstance().deleteObserver(observer);
  }

  /**
   * Puts the kit in the foreground afresh: Robolectric forgets between tests the receiver the kit registered, and
   * unregistering it then throws.
   */
  static void foreground() {
    try {
      DaikeBackgroundService.getInstance().onBackground();
    } catch (IllegalArgumentException forgotten) {
      // registered in an earlier test
    }
    DaikeBackgroundService.getInstance().onForeground();
  }

  /** Waits for the condition while the main looper runs (its clock moving on too). */
  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Uri picture(int width, int height) throws Exception {
    File file = File.createTempFile("picture", ".png", Support.getContext().getCacheDir());
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xff3366cc);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return Uri.fromFile(file);
  }
}
