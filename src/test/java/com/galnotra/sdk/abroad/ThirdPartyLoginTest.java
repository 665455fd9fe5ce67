/*
 * Runs Google and Facebook sign-in through the SDK's login screen, its bind screen and the UI-less
 * switch-or-link screen, with each provider's own screen answered by the test through activity
 * results. A test boots the app, turns channels on with enable, opens a screen and feeds back a
 * cancel or a signed-in result: a GoogleSignInAccount in the intent, or a Facebook
 * LoginClient.Result built by reflection. Server effects are checked by counting /api/sdk/login
 * requests or with requested(), and the game's side through its callback strings and native
 * getters. State resets between tests by deleting the record file before each one and clearing the
 * Facebook token after.
 */
package com.galnotra.sdk.abroad;

import static com.galnotra.sdk.abroad.AccountJobsTest.NONE;
import static com.galnotra.sdk.abroad.AccountJobsTest.gameGot;
import static com.galnotra.sdk.abroad.AccountJobsTest.later;
import static com.galnotra.sdk.abroad.AccountJobsTest.loginScreen;
import static com.galnotra.sdk.abroad.AccountJobsTest.next;
import static com.galnotra.sdk.abroad.AccountJobsTest.requested;
import static com.galnotra.sdk.abroad.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.lilith.lilithchat.pages.PagesTestEnv.shot;
import static sh.lilith.lilithchat.start.AppStart.boot;
import static sh.lilith.lilithchat.start.AppStart.nativeCall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyRegistry;
import com.galnotra.sdk.abroad.activity.BindActivity;
import com.galnotra.sdk.abroad.activity.LoginActivity;
import com.galnotra.sdk.base.jni.JniBridge;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.special.uiless.SwitchChannelView;
import com.galnotra.sdk.special.uiless.UILessSwitchOrLinkActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sh.lilith.lilithchat.start.AppStart;
import stubserver.StubServer;

/**
 * Google and Facebook sign-in from the login screen and the UI-less switch-or-link screen; their sign-in screens'
 * answers are played by the test, as a user gives them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppStart.DeviceSettings.class)
public class ThirdPartyLoginTest {
    /**
     * One id serves both the Facebook SDK and the SDK's config, so the tokens built in
     * facebookSignsIn name the same app.
     */
    static final String FACEBOOK_APP_ID = "100000000000009";
    /**
     * Kept in fields so a test can destroy the screen it built when it ends.
     */
    private ActivityController<UILessSwitchOrLinkActivity> screens;
    private ActivityController<BindActivity> binds;

    @BeforeClass
    public static void gameRecord() throws Exception {
        AccountJobsTest.gameRecord();
    }

    @AfterClass
    public static void noRealServices() {
        AccountJobsTest.noRealServices();
    }

    @Before
    public void freshRecord() {
        // Deleting the file at the llhsdk.record path leaves each test with no stored player; with
        // that property unset, new File(null) throws NullPointerException.
        new File(System.getProperty("llhsdk.record")).delete();
    }

    /** Facebook's session lives in this JVM's statics; each test is a fresh app start. */
    @After
    public void signOutOfFacebook() {
        // The token is cleared only when the Facebook SDK was started, which happens only in tests
        // that turned Facebook on.
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    /**
     * The game's sign-in settings, as its res values would give them (the app ships none for these channels);
     * the SDK registers a channel's strategy at start only when it is on, so it is registered here the same way.
     */
    static void enable(LoginType type, String switcher, String idKey, String id, String strategy) {
        // Writes into the runtime's live config, so enable has to run before the screens that read
        // it are opened, as every test here does.
        Bundle config = SdkRuntime.getInstance().getWritableConfig();
        config.putBoolean(switcher, true);
        config.putString(idKey, id);
        // boot() has already run by the time enable is called, so the strategy start-up would have
        // registered is registered here by class name.
        StrategyRegistry.registerLoginStrategyByName(type, strategy);
    }

    /** The logins that reached the stand-in server so far (this JVM's tests share it). */
    static long logins() throws Exception {
        // Each recorded request is split on spaces, its third field is taken, and any query after
        // "?" is dropped: "/api/sdk/login?x=1" counts, "/api/sdk/login/more" does not. A record
        // with fewer than three fields would throw.
        return StubServer.device().requests().stream().filter(r -> r.split(" ")[2].split("\\?")[0].equals("/api/sdk/login")).count();
    }

    /**
     * Google: the button asks Play services to revoke the last sign-in, then to open its account picker. This host
     * has no Play services (the request waits for them, as on a phone without them), so the picker's answer comes
     * as Android hands it back: first the user cancels (nothing reaches the server), then signs in.
     */
    @Test
    public void googleSignIn() throws Exception {
        boot();
        enable(LoginType.TYPE_GOOGLE_LOGIN, "lilith_sdk_switcher_login_google", "lilith_sdk_google_server_client_id",
                "test-client.apps.example", "com.galnotra.sdk.base.strategy.login.google.GoogleLoginStrategy");
        // Facebook on too: the login screen with both social channels.
        facebookGame();
        LoginActivity login = loginScreen();
        // Captures the login screen with both social buttons under the name sdk_social_login.
        shot(login, "sdk_social_login");
        // Channel buttons carry their LoginType as tag, so the Google one is found whatever the
        // group's order.
        View google = login.findViewById(R.id.login_btn_group).findViewWithTag(LoginType.TYPE_GOOGLE_LOGIN);
        // The server is shared across this JVM's tests, so the count is taken first and only the
        // difference is checked.
        long logins = logins();
        google.performClick();
        // The cancel arrives as RESULT_CANCELED with only a status in the intent and no account.
        shadowOf(login).callOnActivityResult(20001, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        // Runs the main-looper work queued by the result, so the checks below see its outcome.
        shadowOf(Looper.getMainLooper()).idle();
        // After a cancel the screen stays open and its loading dialog is not showing.
        assertFalse(login.isFinishing() || login.loadingDialog.isShowing());
        assertEquals(logins, logins());

        later();
        google.performClick();
        // zaa parses the account from JSON, giving it the id, token, email and scopes the SDK
        // reads from a sign-in.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-1001\",\"tokenId\":\"g-token-1001\","
                + "\"email\":\"player@mail.example\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"g-1001\","
                + "\"grantedScopes\":[\"openid\",\"email\",\"profile\"]}");
        // Same request code as the cancel, now carrying an account and a success status.
        shadowOf(login).callOnActivityResult(20001, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // The fourth value 3 is the Google login type, the same 3 the bound types show below.
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,3,-1,"));
        assertTrue(login.isFinishing());
        // Two clicks, one login: the cancelled attempt added no request.
        assertEquals(logins + 1, logins());
        assertEquals("[{\"login_type_value\":3,\"auth_type_value\":-1}]", nativeCall(JniBridge.class, "getBoundTypes", NONE));
        assertEquals(true, nativeCall(JniBridge.class, "isNewUser", NONE));
    }

    /** A game with Facebook sign-in: Facebook's app id and the SDK's switch, as the game would ship them. */
    static void facebookGame() {
        // Android's part: the manifest's install-time permission, which the Facebook SDK checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The Facebook SDK gets its app id before enable writes the same id into the SDK's config.
        FacebookSdk.setApplicationId(FACEBOOK_APP_ID);
        enable(LoginType.TYPE_FACEBOOK_LOGIN, "lilith_sdk_switcher_login_fb", "lilith_sdk_facebook_app_id", FACEBOOK_APP_ID,
                "com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy");
    }

    /**
     * Facebook: the SDK asks for the permission, then Facebook's login screen opens for its result. The user first
     * cancels there (nothing reaches the server), then signs in: the game gets the player.
     */
    @Test
    public void facebookSignIn() throws Exception {
        boot();
        facebookGame();
        LoginActivity login = loginScreen();
        View facebook = login.findViewById(R.id.login_btn_group).findViewWithTag(LoginType.TYPE_FACEBOOK_LOGIN);
        long logins = logins();
        facebook.performClick();
        // facebookScreen returns the intent Facebook's screen was started with; RESULT_CANCELED
        // with no data plays a user backing out.
        shadowOf(login).receiveResult(facebookScreen(login), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // As with Google, a cancel leaves the screen open with no loading dialog.
        assertFalse(login.isFinishing() || login.loadingDialog.isShowing());
        assertEquals(logins, logins());

        later();
        facebook.performClick();
        // Each test signs in with its own Facebook user id, since the server's accounts persist
        // across this JVM's tests.
        facebookSignsIn(login, facebookScreen(login), "200000000000007");
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,2,-1,"));
        assertTrue(login.isFinishing());
        assertEquals(logins + 1, logins());
        // Only Facebook, type 2, is bound to this new player.
        assertEquals("[{\"login_type_value\":2,\"auth_type_value\":-1}]", nativeCall(JniBridge.class, "getBoundTypes", NONE));
    }

    /** The UI-less edition's switch-or-link screen: a guest (quick login) links a Facebook account to the player. */
    @Test
    public void uilessLinkFacebook() throws Exception {
        boot();
        facebookGame();
        // Quick login makes the guest player that Facebook gets linked to; its user id is read to
        // match the bind callback.
        AccountJobsTest.quickLogin();
        String uid = (String) nativeCall(JniBridge.class, "getUserId", NONE);
        UILessSwitchOrLinkActivity screen = switchOrLinkScreen();
        // The content view's first child holds the screen's rows.
        ViewGroup channels = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The message strip, then one row per channel the game has on, Facebook first.
        assertEquals(LoginType.TYPE_FACEBOOK_LOGIN, SwitchChannelView.getChannelType((SwitchChannelView) channels.getChildAt(1)));
        channels.getChildAt(1).performClick();
        facebookSignsIn(screen, facebookScreen(screen), "200000000000008");
        // The callback carries the guest's user id, showing the link went to the existing player
        // and not to a new one.
        waitFor(() -> gameGot().contains("callBindFinished(true,0,null,2,-1," + uid + ","));
        assertTrue(screen.isFinishing());
        assertTrue(requested("/api/sdk/account/bind"));
        String bound = (String) nativeCall(JniBridge.class, "getBoundTypes", NONE);
        // The guest type 0 and Facebook type 2 are now both bound.
        assertTrue(bound.contains("{\"login_type_value\":0,") && bound.contains("{\"login_type_value\":2,"));
        // Destroyed here so its sign-in handlers are gone before the next test.
        screens.destroy();
    }

    /**
     * The game binds Facebook to its guest player (BindActivity): a Facebook account that another player holds is
     * refused with the "bound" message, a free one is bound.
     */
    @Test
    public void bindFacebook() throws Exception {
        boot();
        facebookGame();
        // Facebook id ...13 first signs in as a player of its own, so that account is already held
        // when the guest tries to bind it.
        facebookLogin("200000000000013");
        AccountJobsTest.quickLogin();
        String uid = (String) nativeCall(JniBridge.class, "getUserId", NONE);

        BindActivity bind = bindScreen();
        // The same held id is offered, so the bind is refused.
        facebookSignsIn(bind, facebookScreen(bind), "200000000000013");
        waitFor(() -> gameGot().contains("callBindFinished(false,"));
        // Both placeholders of the "bound" message are filled with "Facebook".
        assertEquals(bind.getString(R.string.lilith_sdk_abroad_err_login_bound, "Facebook", "Facebook"), ShadowToast.getTextOfLatestToast());
        assertTrue(bind.isFinishing());
        // The field holds one controller, so the first screen is destroyed before a second is
        // built.
        binds.destroy();

        later();
        bind = bindScreen();
        // An id no player holds, so this bind succeeds onto the guest.
        facebookSignsIn(bind, facebookScreen(bind), "200000000000014");
        waitFor(() -> gameGot().contains("callBindFinished(true,0,null,2,-1," + uid + ","));
        assertTrue(bind.isFinishing());
        String bound = (String) nativeCall(JniBridge.class, "getBoundTypes", NONE);
        assertTrue(bound.contains("{\"login_type_value\":0,") && bound.contains("{\"login_type_value\":2,"));
        binds.destroy();
    }

    /** The bind screen that the game's bind call opens, for Facebook. */
    BindActivity bindScreen() throws Exception {
        // The arguments 2 and -1 are the Facebook type and the same -1 that the bind callbacks
        // report.
        nativeCall(JniBridge.class, "bindWithType", new Class<?>[] {int.class, int.class}, 2, -1);
        // The game call only queues the start; Robolectric launches nothing, so the queued intent
        // is used to build and set up the screen.
        binds = Robolectric.buildActivity(BindActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Confirms the queued start was for BindActivity and not some other screen.
        assertEquals(BindActivity.class.getName(), binds.getIntent().getComponent().getClassName());
        return binds.get();
    }

    /**
     * The same screen for a player who is no guest: a Facebook account that no game account is bound to fails the
     * switch; one that is bound switches the game to its game account.
     */
    @Test
    public void uilessSwitchByFacebook() throws Exception {
        boot();
        facebookGame();
        // The game account of Facebook id ...10 is kept, then id ...11 signs in, so the current
        // player is a different one.
        facebookLogin("200000000000010");
        String bound = (String) nativeCall(JniBridge.class, "getUserId", NONE);
        facebookLogin("200000000000011");
        assertFalse(bound.equals(nativeCall(JniBridge.class, "getUserId", NONE)));

        UILessSwitchOrLinkActivity screen = switchOrLinkScreen();
        View channel = ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        channel.performClick();
        // Id ...12 has never signed in, so no game account is bound to it and the switch fails
        // with -1 while the screen stays open.
        facebookSignsIn(screen, facebookScreen(screen), "200000000000012");
        waitFor(() -> gameGot().contains("callLoginFinished(false,-1,"));
        assertFalse(screen.isFinishing());

        later();
        channel.performClick();
        // Id ...10 is bound, so the switch lands on its saved game account.
        facebookSignsIn(screen, facebookScreen(screen), "200000000000010");
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,2,-1," + bound + ","));
        assertTrue(screen.isFinishing());
        // The switch looked the account up through query_appuid.
        assertTrue(requested("/api/sdk/account/query_appuid"));
        screens.destroy();
    }

    /** The switch-or-link screen; destroyed at a test's end, as Android does, its sign-in handlers leave the runtime. */
    UILessSwitchOrLinkActivity switchOrLinkScreen() {
        // A fresh controller each call; the field keeps it for destroy at the test's end.
        screens = Robolectric.buildActivity(UILessSwitchOrLinkActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UILessSwitchOrLinkActivity.class)).setup();
        return screens.get();
    }

    /** The player of a Facebook account signs in from the login screen. */
    static void facebookLogin(String facebookUserId) throws Exception {
        // Clearing the stored record lets loginScreen open for a new sign-in each time this runs.
        new File(System.getProperty("llhsdk.record")).delete();
        later();
        LoginActivity login = loginScreen();
        login.findViewById(R.id.login_btn_group).findViewWithTag(LoginType.TYPE_FACEBOOK_LOGIN).performClick();
        facebookSignsIn(login, facebookScreen(login), facebookUserId);
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,2,-1,"));
    }

    /** Facebook's login screen that the SDK started for its result; without a Facebook session, after the permission dialog's confirm. */
    static Intent facebookScreen(Activity host) throws Exception {
        // Without a session a permission dialog comes first; otherwise Facebook's screen is
        // started directly, and the wait accepts either.
        waitFor(() -> facebookStarted(host)
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // If the dialog came first, its positive button is pressed, and then the start is awaited.
        if (!facebookStarted(host)) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> facebookStarted(host));
        }
        // Takes the queued start off the list, so the next call sees only newer starts.
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    static boolean facebookStarted(Activity host) {
        // Peek leaves the start queued; a queued start for any other activity returns false.
        ShadowActivity.IntentForResult next = shadowOf(host).peekNextStartedActivityForResult();
        return next != null && FacebookActivity.class.getName().equals(next.intent.getComponent().getClassName());
    }

    /** Facebook's login screen hands back its result (LoginClient.Result) for the request it was given: the user signed in. */
    static void facebookSignsIn(Activity host, Intent screen, String facebookUserId) throws Exception {
        // The request Facebook's screen was given is read back, so the result is built for that
        // same request.
        Object request = screen.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A token for the given user with only public_profile granted; the other fields stay null.
        AccessToken token = new AccessToken("fb-token-" + facebookUserId, FACEBOOK_APP_ID, facebookUserId,
                Arrays.asList("public_profile"), null, null, null, null, null);
        // createTokenResult is not public, so it is looked up by reflection with the request's
        // runtime class and made accessible.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The result goes back as RESULT_OK under the key Facebook's screen returns it with.
        shadowOf(host).receiveResult(screen, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
    }
}
