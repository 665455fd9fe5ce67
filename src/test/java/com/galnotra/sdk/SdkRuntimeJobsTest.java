/*
 * Exercises services that rely on SdkRuntime once it holds the app's config: the user session kept
 * in a file, login strategies that StrategyRegistry gates by config switches and app ids, and the
 * pay-context JSON built from the session. setUp initialises the singleton runtime only while it
 * is still in STATE_INIT, so all tests in the JVM share one runtime and one writable config
 * Bundle. Each test therefore sets the config keys it relies on instead of assuming a clean
 * config.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs that run on the SDK process's runtime once SdkRuntime.init has loaded the app's config. */
@RunWith(RobolectricTestRunner.class)
public class SdkRuntimeJobsTest {

  /**
   * A minimal login strategy with no view and no parameter checks, used only to give
   * StrategyRegistry a concrete class to build; it keeps BaseLoginStrategy's three-argument
   * constructor.
   */
  static class TestLogin extends BaseLoginStrategy {
    TestLogin(Activity act, LoginType type, PreLoginListener listener) {
      super(act, type, listener);
    }

    @Override
    public View createLoginView(int titleResId) {
      return null;
    }

    @Override
    public void validateParams(Map<String, String> info) {
    }
  }

  private SdkRuntime runtime;

  @Before
  public void setUp() {
    runtime = SdkRuntime.getInstance();
    // The application is attached and init runs only while the runtime is still in STATE_INIT;
    // later tests reuse the singleton that is already initialised.
    if (runtime.state == SdkRuntime.STATE_INIT) {
      LilithSDK.getInstance().attachApplication(RuntimeEnvironment.getApplication());
      runtime.init(RuntimeEnvironment.getApplication());
    }
  }

  private UserSessionManager session() {
    // getManager(0) returns the session manager the runtime keeps; tests write through this one
    // instance and read back through new UserSessionManager objects.
    return (UserSessionManager) runtime.getManager(0);
  }

  @Test
  public void sessionUserOutlivesTheManager() {
    User user = new User(4242L, "token-4242", LoginType.TYPE_LILITH_LOGIN);
    session().setUser(user);
    // A brand-new UserSessionManager reading the same uid and token shows that setUser wrote the
    // user to storage, not only to the instance.
    User loaded = new UserSessionManager().getUser();
    assertEquals(4242L, loaded.getAppUid());
    assertEquals("token-4242", loaded.getAppToken());
    // A null user is ignored and the stored one stays.
    session().setUser(null);
    assertEquals(4242L, new UserSessionManager().getUser().getAppUid());
  }

  @Test
  public void userStorageWithoutContextOrFile() {
    // With a null context, load returns null and save returns without throwing.
    assertNull(UserStorage.load(null));
    UserStorage.save(null, new User(1L, "t", LoginType.TYPE_LILITH_LOGIN));
    // Deleting lilith_sdk_user from the app's files directory leaves nothing to read, so load with
    // a real context also gives null.
    new java.io.File(runtime.getContext().getFilesDir(), "lilith_sdk_user").delete();
    assertNull(UserStorage.load(runtime.getContext()));
  }

  @Test
  public void loginStrategyOnlyWhileItsSwitchIsOn() {
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    Bundle config = runtime.getWritableConfig();
    // Registering and creating are separate steps: a registered class is built only while
    // lilith_sdk_switcher_login_quick is true in the writable config.
    StrategyRegistry.registerLoginStrategy(LoginType.TYPE_QUICK_LOGIN, TestLogin.class);

    config.putBoolean("lilith_sdk_switcher_login_quick", false);
    assertNull(StrategyRegistry.createLoginStrategy(activity, LoginType.TYPE_QUICK_LOGIN, null));

    config.putBoolean("lilith_sdk_switcher_login_quick", true);
    BaseLoginStrategy strategy = StrategyRegistry.createLoginStrategy(activity, LoginType.TYPE_QUICK_LOGIN, null);
    assertTrue(strategy instanceof TestLogin);
    // No class is stored for mobile login, so create returns null for it even with a valid
    // activity.
    assertNull(StrategyRegistry.createLoginStrategy(activity, LoginType.TYPE_MOBILE_LOGIN, null));
    // After unregistering, the switch alone is not enough: create needs both the switch and a
    // stored class.
    StrategyRegistry.unregisterLoginStrategy(LoginType.TYPE_QUICK_LOGIN);
    assertNull(StrategyRegistry.createLoginStrategy(activity, LoginType.TYPE_QUICK_LOGIN, null));
  }

  @Test
  public void thirdPartyLoginNeedsItsAppId() {
    Bundle config = runtime.getWritableConfig();
    // With the wechat switch on, removing lilith_sdk_wechat_app_id disables the type and setting
    // it to wx1 enables it again.
    config.putBoolean("lilith_sdk_switcher_login_wechat", true);
    config.remove("lilith_sdk_wechat_app_id");
    assertFalse(StrategyRegistry.isLoginTypeEnabled(LoginType.TYPE_WECHAT_LOGIN));
    config.putString("lilith_sdk_wechat_app_id", "wx1");
    assertTrue(StrategyRegistry.isLoginTypeEnabled(LoginType.TYPE_WECHAT_LOGIN));
    // Registering by name while switched off stores nothing, even once the switch is turned on.
    config.putBoolean("lilith_sdk_switcher_login_mobile", false);
    StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_MOBILE_LOGIN, TestLogin.class.getName());
    config.putBoolean("lilith_sdk_switcher_login_mobile", true);
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    // The switch is on when create runs, so this null shows the by-name registration was dropped
    // when it was made, not filtered at creation.
    assertNull(StrategyRegistry.createLoginStrategy(activity, LoginType.TYPE_MOBILE_LOGIN, null));
  }

  @Test
  public void payContextCarriesNotifyUrlAndUser() throws Exception {
    // buildContextJson reads both the current user's uid and the notify_url session extra, so both
    // are set before building.
    session().setUser(new User(77L, "t77", LoginType.TYPE_LILITH_LOGIN));
    session().putExtra("notify_url", "https://game.example/notify");
    String json = PayContextHelper.buildContextJson("order-9");
    // The built JSON holds the caller's payload under context, next to notify_url and a numeric
    // app_uid.
    JSONObject o = new JSONObject(json);
    assertEquals("order-9", o.getString("context"));
    assertEquals("https://game.example/notify", o.getString("notify_url"));
    assertEquals(77L, o.getLong("app_uid"));

    // parseContext reverses the build; the uid comes back as the string 77 although it was written
    // as a number.
    PayContext back = PayContextHelper.parseContext(json);
    assertEquals("order-9", back.getContext());
    assertEquals("https://game.example/notify", back.getNotifyUrl());
    assertEquals("77", back.getAppUid());
    // Removes the extra so it does not carry over into other tests that share the session.
    session().removeExtra("notify_url");
  }

  @Test
  public void payContextOfPlainOrEmptyPayload() throws Exception {
    // Starts without notify_url, so the empty-payload case is not mixed with an extra left over
    // from another test.
    session().removeExtra("notify_url");
    // An empty payload leaves out the context key entirely.
    assertFalse(new JSONObject(PayContextHelper.buildContextJson("")).has("context"));
    // Text that is not JSON, and JSON without a context key, both come back whole as the context;
    // only an empty string yields null.
    assertEquals("not json", PayContextHelper.parseContext("not json").getContext());
    assertEquals("{\"notify_url\":\"u\"}", PayContextHelper.parseContext("{\"notify_url\":\"u\"}").getContext());
    assertNull(PayContextHelper.parseContext(""));
  }
}
