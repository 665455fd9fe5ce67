/*
 * Drives the game's account flows from app start. Each test boots the app, calls JniBridge methods
 * as the game's native side would, and works through the SDK screens that open. It then checks
 * three things: requests logged by StubServer, the text the native side recorded in the file named
 * by the llhsdk.record property, and toasts or finishing screens. Every screen is built from an
 * intent the app started and kept in SCREENS, so @After can pause, stop and destroy it, which also
 * takes its login observer off. waitFor polls while idling the main looper, because the SDK's
 * requests finish on other threads.
 */
package com.galnotra.sdk.abroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.lilith.lilithchat.pages.PagesTestEnv.shot;
import static sh.lilith.lilithchat.start.AppStart.boot;
import static sh.lilith.lilithchat.start.AppStart.nativeCall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotra.sdk.CryptoUtils;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.abroad.activity.AbroadAutoLoginActivity;
import com.galnotra.sdk.abroad.activity.FindPassByEmailActivity;
import com.galnotra.sdk.abroad.activity.LoginActivity;
import com.galnotra.sdk.abroad.activity.ProtocolActivity;
import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;
import com.galnotra.sdk.abroad.activity.RegisterActivity;
import com.galnotra.sdk.base.activity.PhoneAssociateActivity;
import com.galnotra.sdk.base.activity.RegionSelectActivity;
import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.base.jni.JniBridge;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.special.uiless.UILessAutoLoginActivity;
import com.galnotra.sdk.special.uiless.UILessSwitchLoginActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sh.lilith.lilithchat.start.AppStart;
import stubserver.SdkApi;
import stubserver.StubServer;

/** The game's account jobs from the app's start: the screens they open, what the stand-in server saw, what reached the game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppStart.DeviceSettings.class)
public class AccountJobsTest {
    /**
     * Empty parameter-type array for nativeCall on JniBridge methods that take no arguments.
     */
    static final Class<?>[] NONE = {};

    /** The screens a test opened: Android ends them (a pause takes a screen's login observer off). */
    static final List<ActivityController<?>> SCREENS = new ArrayList<>();
    /** The last login screen that switch account opened. */
    static ActivityController<LoginActivity> shownLogin;

    /** The next activity the app started, created the way Android starts it. */
    static <T extends Activity> T next(Class<T> cls) {
        return started(cls).get();
    }

    /** The same, with its controller. */
    static <T extends Activity> ActivityController<T> started(Class<T> cls) {
        // Consumes the next recorded started intent; if its component is not cls the assertion
        // fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return shown(cls, intent);
    }

    /** The screen Android creates for this intent; the test's end ends it. */
    static <T extends Activity> ActivityController<T> shown(Class<T> cls, Intent intent) {
        // setup() takes the activity through creation to a resumed, visible state, as a launched
        // screen would be.
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        SCREENS.add(screen);
        return screen;
    }

    /** Android ends a finished screen; at a test's end the app's process ends with its screens. */
    static void end(ActivityController<?> screen) {
        // Screens already destroyed are left alone, so a test can call end itself and @After can
        // still call it again.
        if (!screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 30 s for what another thread (the SDK's requests) brings about, running the main looper meanwhile. */
    static void waitFor(Condition condition) throws Exception {
        // 1500 tries of 20 ms make the 30 s limit; each try idles the main looper first, so
        // callbacks posted from the SDK's threads get to run.
        for (int i = 0; i < 1500 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle and check after the loop, so a timeout fails on the assertion instead of
        // returning quietly.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.holds());
    }

    /** The activity the given one started for this result, once it has. */
    static Intent startedForResult(Activity activity, int requestCode) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains started-for-result entries until one carries the wanted request code; others
            // are dropped, and each poll repeats the drain until a match appears.
            for (IntentForResult r; found[0] == null && (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                found[0] = r.requestCode == requestCode ? r.intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** What the game's native side received (the llhsdk stand-in's record). */
    static String gameGot() throws Exception {
        // The path comes from the property set in gameRecord; a missing file means nothing was
        // recorded yet and gives an empty string.
        File record = new File(System.getProperty("llhsdk.record"));
        return record.exists() ? new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Whether the app's request for this path reached the stand-in server (not the tests' own, on its loopback URL). */
    static boolean requested(String path) throws Exception {
        for (String r : StubServer.device().requests()) {
            if (r.contains(" " + path) && !r.contains(" 127.0.0.1:")) {
                return true;
            }
        }
        return false;
    }

    @BeforeClass
    public static void gameRecord() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // The record path stays fixed for the class; freshRecord deletes the file before each
        // test, so gameGot sees only that test's calls.
        System.setProperty("llhsdk.record", File.createTempFile("llhsdk", ".txt").getPath());
    }

    @AfterClass
    public static void noRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Before
    public void freshRecord() {
        new File(System.getProperty("llhsdk.record")).delete();
    }

    @After
    public void endScreens() {
        // Ends every screen a test opened, including those it did not end itself, then empties the
        // list for the next test.
        for (ActivityController<?> screen : SCREENS) {
            end(screen);
        }
        SCREENS.clear();
    }

    /** An account the server already holds, as one registered earlier: {app_uid, app_token}. */
    static String[] seed(String player, String password) throws Exception {
        // Posts straight to StubServer's register endpoint as a form body, sending the digest of
        // the password followed by PassHandler rather than the password itself.
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.device().getBaseUrl() + "/api/sdk/register").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("player_id=" + player + "&pass=" + CryptoUtils.digest(password + "PassHandler"))
                .getBytes(StandardCharsets.UTF_8));
        // Returns the response's app_uid and app_token in that order, for comparison with what the
        // game later receives.
        JSONObject json = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return new String[] {json.getString("app_uid"), json.getString("app_token")};
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A later tap: the SDK's buttons drop a second tap within half a second. */
    static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The game's next login: the last player is signed in again by itself, without the login screen. A switch of
     * account afterwards reaches the game once, from the login screen alone.
     */
    @Test
    public void autoLogin() throws Exception {
        boot();
        quickLogin();
        // Keeps the uid and clears the record, so the next check matches only the automatic login.
        String uid = (String) nativeCall(JniBridge.class, "getUserId", NONE);
        new File(System.getProperty("llhsdk.record")).delete();
        nativeCall(JniBridge.class, "login", NONE);
        ActivityController<AbroadAutoLoginActivity> auto = started(AbroadAutoLoginActivity.class);
        // The recorded line must name that same uid, so the remembered player is the one signed in
        // again.
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,0,-1," + uid + ","));
        assertTrue(auto.get().isFinishing());
        end(auto);

        // A Java-side observer counts finished logins apart from the native record, to show the
        // account switch reaches the game exactly once.
        List<Long> logins = new ArrayList<>();
        SDKObserver game = new SDKObserver() {
            @Override
            protected void onLoginFinish(long player, String sessionId, LoginType loginType) {
                logins.add(player);
            }
        };
        LilithSDK.getInstance().addSDKObserver(game);
        new File(System.getProperty("llhsdk.record")).delete();
        // later() first, so the quick-login tap is not dropped as a repeat of the previous one.
        later();
        quickLogin();
        // Idling delivers observer callbacks posted to the main thread before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logins.size());
        // Removes the observer so it does not count logins in later tests on the same singleton.
        LilithSDK.getInstance().removeSDKObserver(game);
    }

    /** The game's logout clears auto-login: the next login asks again, from the terms on. */
    @Test
    public void logoutClearsAutoLogin() throws Exception {
        boot();
        quickLogin();
        nativeCall(JniBridge.class, "logout", NONE);
        // Lets the logout be processed before the next login is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        nativeCall(JniBridge.class, "login", NONE);
        next(AbroadAutoLoginActivity.class);
        // The auto-login screen only starts the next activity later, so the test waits until one
        // is queued.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The queued activity must be the terms screen, showing the login no longer goes through
        // without asking.
        next(ProtocolV2Activity.class);
    }

    /** Back on the login screen asks whether to quit; cancel keeps the login screen. */
    @Test
    public void quitDialogOnBack() throws Exception {
        boot();
        nativeCall(JniBridge.class, "switchLogin", NONE);
        LoginActivity login = next(LoginActivity.class);
        login.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be the quit prompt, identified by its message string.
        assertEquals(login.getString(R.string.lilith_sdk_abroad_quit_message), shadowOf(dialog).getMessage().toString());
        // The negative button is the cancel, which must close the dialog and keep the login screen
        // open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing() || login.isFinishing());
    }

    /** The game's login background reaches the SDK process and the login screen. */
    @Test
    public void loginBackground() throws Exception {
        boot();
        LilithSDK.getInstance().setDefaultLoginBackground(R.drawable.lilith_sdk_abroad_logo_ori);
        // The background setting has to reach the SDK process, so the looper is idled before the
        // runtime's readable config is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.lilith_sdk_abroad_logo_ori, SdkRuntime.getInstance().getReadableConfig().getInt("lilith_sdk_login_bg_res_id"));
        nativeCall(JniBridge.class, "switchLogin", NONE);
        LoginActivity login = next(LoginActivity.class);
        // After the resource id is found in config, the login screen's content view must show it
        // as a bitmap background.
        assertTrue(login.findViewById(android.R.id.content).getBackground() instanceof BitmapDrawable);
    }

    /** The game's terms view (v1): the terms text loads, the back button closes it. */
    @Test
    public void termsV1() throws Exception {
        boot();
        LilithSDK.getInstance().startProtocolView(LilithSDK.getInstance().getActivity());
        ProtocolActivity terms = next(ProtocolActivity.class);
        TextView content = terms.findViewById(R.id.protocol_content);
        // The terms text arrives asynchronously, so the test waits until the TextView is
        // non-empty.
        waitFor(() -> content.getText().length() > 0);
        terms.findViewById(R.id.btn_left).performClick();
        assertTrue(terms.isFinishing());
    }

    /** The game's terms view (v2, confirm): its terms link opens the SDK browser; accepting reaches the game. */
    @Test
    public void termsV2() throws Exception {
        boot();
        nativeCall(JniBridge.class, "startProtocolViewV2Confrim", NONE);
        ProtocolV2Activity terms = next(ProtocolV2Activity.class);
        TextView text = terms.findViewById(R.id.tv_abroad_protocol_content);
        // The first ClickableSpan in the terms text is the terms link; clicking it must start
        // SDKBrowserActivity with an http or https extra_url.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(text);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SDKBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getStringExtra("extra_url").startsWith("http"));
        // Confirming must send callUserDoInProtocolView(true) to the game and finish the terms
        // screen.
        terms.findViewById(R.id.btn_abroad_protocol_g2_confirm).performClick();
        waitFor(() -> gameGot().contains("callUserDoInProtocolView(true)"));
        assertTrue(terms.isFinishing());
    }

    /** Switch account, then the player id and password: a wrong password is refused, the right one logs in. */
    @Test
    public void accountLogin() throws Exception {
        // The account is seeded before boot, so the server already holds it when the SDK logs in.
        String[] account = seed("acct2player", "secret2");
        boot();
        LoginActivity login = loginScreen();
        shot(login, "sdk_login");
        login.findViewById(R.id.lilith_login_btn).performClick();
        RegisterActivity form = next(RegisterActivity.class);
        // On this form the register button is hidden, so RegisterActivity opened from the login
        // button acts as a login form.
        assertEquals(View.GONE, form.findViewById(R.id.btn_register).getVisibility());
        type(form, R.id.player_id, "acct2player");
        type(form, R.id.pass_word, "wrong22");
        form.findViewById(R.id.btn_main).performClick();
        // A wrong password must produce the verify-login error toast.
        waitFor(() -> form.getString(R.string.lilith_sdk_abroad_err_verify_login).equals(ShadowToast.getTextOfLatestToast()));

        // later() so the second press of btn_main is not dropped as a repeat tap.
        later();
        type(form, R.id.pass_word, "secret2");
        form.findViewById(R.id.btn_main).performClick();
        // The login line ends with the seeded uid and token; the 1,0 before them match the
        // login_type_value 1 and auth_type_value 0 that the session queries report below.
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,1,0," + account[0] + "," + account[1] + ")"));
        assertTrue(form.isFinishing() && login.isFinishing());
        // The game's session queries afterwards.
        assertEquals(account[0], nativeCall(JniBridge.class, "getUserId", NONE));
        assertEquals(account[1], nativeCall(JniBridge.class, "getToken", NONE));
        assertEquals("{\"login_type_value\":1,\"auth_type_value\":0}", nativeCall(JniBridge.class, "getLoginType", NONE));
        assertEquals("[{\"login_type_value\":1,\"auth_type_value\":0}]", nativeCall(JniBridge.class, "getBoundTypes", NONE));
        assertEquals(false, nativeCall(JniBridge.class, "isNewUser", NONE));
    }

    /** The login screen that switch account opens, terms agreed. */
    public static LoginActivity loginScreen() throws Exception {
        nativeCall(JniBridge.class, "switchLogin", NONE);
        shownLogin = started(LoginActivity.class);
        LoginActivity login = shownLogin.get();
        ((CheckBox) login.findViewById(R.id.check_protocol)).setChecked(true);
        return login;
    }

    /**
     * Quick login from the login screen that switch account opens; the game then holds that player. Android ends the
     * finished screen (its pause takes its login observer off).
     */
    public static void quickLogin() throws Exception {
        ((ViewGroup) loginScreen().findViewById(R.id.login_btn_group)).getChildAt(0).performClick();
        // The first child of login_btn_group is the quick-login button; quick and auto logins
        // record 0,-1 where account logins record 1,0.
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,0,-1,"));
        // Ending the screen here, not in @After, matters for tests that log in again, such as
        // autoLogin counting exactly one login.
        end(shownLogin);
    }

    /**
     * Reset a forgotten password with the code the e-mail brings (FindPassByEmailActivity, which nothing in the app
     * opens), the code button counting down meanwhile; a code of the wrong format is refused first.
     */
    @Test
    public void findPassword() throws Exception {
        seed("acct5player", "oldpass5");
        boot();
        FindPassByEmailActivity screen = shown(FindPassByEmailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FindPassByEmailActivity.class)
                        .putExtra("account_name", "acct5player")).get();
        Button acquire = screen.findViewById(R.id.btn_acquire_verify);
        shot(screen, "sdk_reset_password");
        List<String> shown = new ArrayList<>();
        // Records each text the acquire button shows, so the countdown's first value can be
        // checked at the end.
        acquire.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        acquire.performClick();
        // SdkApi.CODES holds issued codes keyed by account, so its entry shows the send-code
        // request has completed.
        waitFor(() -> SdkApi.CODES.containsKey("acct5player"));
        assertTrue(requested("/api/sdk/send_code/find_pass"));
        type(screen, R.id.pass_word, "newpass5");
        // 12ab is not six characters long, so confirm must show the format toast naming 6 and send
        // no reset request.
        type(screen, R.id.verify_code, "12ab");
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals(screen.getString(R.string.lilith_sdk_abroad_err_verify_code_format, 6), ShadowToast.getTextOfLatestToast());
        assertFalse(requested("/api/sdk/find_pass/reset"));

        // later() so the second confirm is not dropped as a repeat tap.
        later();
        // The code issued in CODES passes; the check below shows the server drops it once used.
        type(screen, R.id.verify_code, SdkApi.CODES.get("acct5player"));
        screen.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> screen.getString(R.string.lilith_sdk_abroad_notice_reset_pass_success).equals(ShadowToast.getTextOfLatestToast()));
        // Two seconds of looper time let the screen finish after the success toast.
        later();
        later();
        assertTrue(screen.isFinishing());
        assertFalse(SdkApi.CODES.containsKey("acct5player"));
        // The code button counted down, a tick a second on the SDK's work thread, and after a minute offers a new code.
        Looper work = SdkRuntime.getInstance().getThreadManager().getWorkThread().getLooper();
        for (int i = 0; i <= 60; i++) {
            later();
            shadowOf(work).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The first text shown is a number of seconds followed by s loading; at the end the button
        // shows the acquire label again.
        assertTrue(shown.get(0).matches("\\d+s loading"));
        assertEquals(screen.getString(R.string.lilith_sdk_abroad_widget_verify_acquire), acquire.getText().toString());
    }

    /** Link a phone to the player: pick the region, get the SMS code, submit it. */
    @Test
    public void associatePhone() throws Exception {
        boot();
        quickLogin();
        LilithSDK.getInstance().startAssociatePhone(LilithSDK.getInstance().getActivity());
        PhoneAssociateActivity screen = next(PhoneAssociateActivity.class);
        screen.findViewById(R.id.phone_code_layout).performClick();
        RegionSelectActivity regions = next(RegionSelectActivity.class);
        // Picks item 1 in the region list; its result is then handed to the phone screen through
        // receiveResult.
        shadowOf((ListView) regions.findViewById(R.id.list)).performItemClick(1);
        // startedForResult waits for request code 1 from the phone screen, then delivers the
        // region screen's result code and intent to it.
        shadowOf(screen).receiveResult(startedForResult(screen, 1), shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
        // +1 shows the picked region's dialing code reached the phone screen.
        assertEquals("+1", ((TextView) screen.findViewById(R.id.phone_code_text)).getText().toString());

        type(screen, R.id.phone_text, "5550100");
        screen.findViewById(R.id.acquire_auth_code_btn).performClick();
        // Phone codes are keyed as region code, a dash and the number, here 1-5550100.
        waitFor(() -> SdkApi.CODES.containsKey("1-5550100"));
        type(screen, R.id.auth_code_text, SdkApi.CODES.get("1-5550100"));
        ((CheckBox) screen.findViewById(R.id.check_protocol)).setChecked(true);
        // Once the code is typed and the box is ticked, submit must be enabled.
        assertTrue(screen.findViewById(R.id.submit_btn).isEnabled());
        screen.findViewById(R.id.submit_btn).performClick();
        waitFor(() -> screen.isFinishing());
        assertEquals(screen.getString(R.string.lilith_sdk_associate_success), ShadowToast.getTextOfLatestToast());
        assertTrue(requested("/api/sdk/account/associate"));
    }

    /** The UI-less edition's switch of account: a quick login without a screen, its result (a refusal's code first) to the game. */
    @Test
    public void uilessSwitchLogin() throws Exception {
        boot();
        // Setting SdkApi.maintenance makes the server refuse the login, so the game's record must
        // show false with code 503.
        SdkApi.maintenance = "Down for maintenance";
        try {
            shown(UILessSwitchLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    UILessSwitchLoginActivity.class).putExtra("login_type", LoginType.TYPE_QUICK_LOGIN));
            waitFor(() -> gameGot().contains("callLoginFinished(false,"));
            // The record text is the assertion message, so a failure shows what the game actually
            // received.
            assertTrue(gameGot(), gameGot().contains("callLoginFinished(false,503,"));
        } finally {
            // Cleared in finally so later tests reach a server that accepts logins.
            SdkApi.maintenance = null;
        }
        // A second screen with the same intent must now succeed and finish itself.
        UILessSwitchLoginActivity screen = shown(UILessSwitchLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UILessSwitchLoginActivity.class)
                        .putExtra("login_type", LoginType.TYPE_QUICK_LOGIN)).get();
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,0,-1,"));
        assertTrue(screen.isFinishing());
        assertTrue(requested("/api/sdk/login"));
    }

    /** The UI-less edition's device authentication: binds this device to the signed-in player, the game hears the bind. */
    @Test
    public void uilessAutoLoginBindsTheDevice() throws Exception {
        boot();
        quickLogin();
        UILessAutoLoginActivity screen = shown(UILessAutoLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UILessAutoLoginActivity.class)).get();
        // The bind result must carry the uid of the player that quickLogin signed in.
        String uid = (String) nativeCall(JniBridge.class, "getUserId", NONE);
        waitFor(() -> gameGot().contains("callBindFinished(true,0,null,0,-1," + uid + ","));
        assertTrue(screen.isFinishing());
        assertTrue(requested("/api/sdk/account/bind"));
    }

    /** Register on the register screen; a too short password is refused there first, without a request. */
    @Test
    public void register() throws Exception {
        boot();
        RegisterActivity form = shown(RegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)).get();
        shot(form, "sdk_register");
        type(form, R.id.player_id, "acct3player");
        // abc is shorter than the 6 to 16 range named in the error text, so the form refuses it
        // before any request.
        type(form, R.id.pass_word, "abc");
        form.findViewById(R.id.btn_register).performClick();
        assertEquals(form.getString(R.string.lilith_sdk_abroad_err_password_char, "6", "16"), ShadowToast.getTextOfLatestToast());
        assertFalse(requested("/api/sdk/register"));

        later();
        // secret3 has seven characters, inside the range, so this press goes through.
        type(form, R.id.pass_word, "secret3");
        form.findViewById(R.id.btn_register).performClick();
        // Registering also signs the new player in, and its record shows 1,0 as an account login
        // does.
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,1,0,"));
        assertTrue(requested("/api/sdk/register"));
        assertTrue(form.isFinishing());
    }
}
