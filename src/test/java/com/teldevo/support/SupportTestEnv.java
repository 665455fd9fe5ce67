/*
 * Shared setup for the kit's tests. It holds one api per JVM, created lazily from
 * StubServer.device(), and a shadow of Application.onCreate that initialises the kit's cache with
 * that api's base URL. start() then waits for the device's own user to be saved and switches the
 * kit to the tests' user. It also provides a polling waitFor that advances the main looper, and a
 * helper that writes test pictures. Order matters: onCreate may be the first to call api(), and
 * start() must run after it in every test.
 */
package com.teldevo.support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.teldevo.support.core.LifecycleCallbacks;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.service.DaikeBackgroundService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import stubserver.StubServer;
import stubserver.SupportApi;

/**
 * The kit's tests start as the app does: Settings (the device's part of Application.onCreate) takes the device's
 * stand-in server (stubserver.Device started it) and points the kit's own base setting (cache key local_webapi_base) at it, then the app's
 * SDK starts the kit through DaikeCustomerService. The shadow also gives the kit's tests a sandbox of their own, so
 * no other test has started the kit before. Robolectric makes a new Application per test, whose SDK saves the
 * device's user again; start() saves the tests' user back.
 */
public final class SupportTestEnv {
  /**
   * User id every test logs in as; login checks the cache's user_id against it.
   */
  static final String USER = "player-1";
  /**
   * Static, so it outlives the per-test Applications; only api() assigns it.
   */
  private static SupportApi api;

  private SupportTestEnv() {}

  @Implements(Application.class)
  public static class Settings extends ShadowApplication {
    @RealObject Application app;

    @Implementation
    protected void onCreate() {
      // The cache must be initialised before anything is put into it.
      Cache.init(app);
      Cache.getInstance().put("local_webapi_base", api().getBaseUrl());
    }
  }

  /**
   * Synchronized so two first callers cannot start two servers. The IOException is wrapped because
   * onCreate cannot throw checked exceptions.
   */
  private static synchronized SupportApi api() {
    if (api == null) {
      try {
        api = StubServer.device().support();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return api;
  }

  static SupportApi start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The kit keeps the context it was first given. Registering its callbacks on each later
    // Application lets that test's activities still reach it.
    if (app != Support.getContext()) {
      // The kit stays registered as on the process's one Application.
      app.registerActivityLifecycleCallbacks(LifecycleCallbacks.getInstance());
    }
    // The app's SDK saves the device's user as it starts the kit; the tests' user is saved after it. The kit logs in
    // when the game's first activity starts, once in the process: in a later test it is logged in already.
    String device = DeviceUtils.getEmulatorCompatUniqueId(app);
    waitFor("the app's start of the kit", () -> device.equals(Support.userId));
    if (DaikeBackgroundService.isLoggedIn()) {
      Support.login(USER, "Ann", null);
    } else {
      // In the first test, no one is logged in yet, and starting an activity is what makes the kit
      // log in.
      login(USER, () -> Robolectric.buildActivity(Activity.class).setup());
    }
    return api();
  }

  /**
   * Saves the user, runs what makes the kit log in, and waits for that login to end: it always ends with a FAQ sync
   * result to the observers.
   */
  static void login(String user, Runnable loginStarter) throws Exception {
    // Observer calls may come from background threads, hence the copy-on-write list. The
    // one-element array lets the lambda record the time of the latest call.
    final List<String> loggedIn = new CopyOnWriteArrayList<>();
    final long[] last = {0};
    Observer observer = (o, arg) -> {
      loggedIn.add(Cache.getInstance().get("user_id"));
      last[0] = System.currentTimeMillis();
    };
    DaikeBackgroundService.getInstance().addObserver(observer);
    Support.login(user, "Ann", null);
    loginStarter.run();
    // The last login queued must be this one: no other login may end within a second after it.
    waitFor("login of " + user, () -> user.equals(loggedIn.isEmpty() ? null : loggedIn.get(loggedIn.size() - 1))
        && System.currentTimeMillis() - last[0] > 1000);
    // Removed so that later logins cannot notify an observer whose test has ended.
    DaikeBackgroundService.getInstance().deleteObserver(observer);
  }

  /**
   * Puts the kit in the foreground afresh: Robolectric forgets between tests the receiver the kit registered, and
   * unregistering it then throws.
   */
  static void foreground() {
    try {
      // Going to background first unregisters the receiver, so onForeground registers it anew.
      DaikeBackgroundService.getInstance().onBackground();
    } catch (IllegalArgumentException forgotten) {
      // registered in an earlier test
    }
    DaikeBackgroundService.getInstance().onForeground();
  }

  /** Waits for the condition while the main looper runs (its clock moving on too). */
  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    // A chat worker may sit in GetTicketTask's 50 s wait after a login of another user.
    long end = System.currentTimeMillis() + 75000;
    // Each pass runs 100 ms of main-looper time, then sleeps 50 ms of real time so background
    // threads can progress. The deadline is 75 s of real time.
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(50);
    }
    // One last idle runs work posted while the condition was becoming true.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Uri picture(int width, int height) throws Exception {
    File file = File.createTempFile("picture", ".png", Support.getContext().getCacheDir());
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // Fills the bitmap with one colour so it compresses to a valid PNG of exactly width x height.
    bitmap.eraseColor(0xff3366cc);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Callers use either the Uri itself or its path.
    return Uri.fromFile(file);
  }
}
