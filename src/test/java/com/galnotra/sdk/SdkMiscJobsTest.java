/*
 * Drives the game's remaining native-bridge calls after a full app boot and checks three places
 * for the outcome: the callbacks written to the game's record file, the screens and dialogs
 * started in the app, and the requests StubServer saw. Each test calls boot() first, then calls
 * JniBridge methods by reflection or LilithSDK directly, and uses waitFor to let work on other
 * threads and posted main-looper tasks finish. The field mark is taken when the instance is
 * created, so gameGot() shows only what this test produced. Observers are kept in fields because
 * the SDK keeps only weak references to them.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.galnotra.sdk.abroad.activity.AbroadAutoLoginActivity;
import com.galnotra.sdk.abroad.activity.AbroadSchemeActivity;
import com.galnotra.sdk.abroad.AccountJobsTest;
import com.galnotra.sdk.abroad.activity.LoginActivity;
import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;
import com.galnotra.sdk.base.activity.ActionHandleActivity;
import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.base.jni.JniBridge;
import com.galnotra.sdk.base.service.SDKRemoteService;
import com.galnotra.sdk.common.exception.LilithSDKException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import com.teldevo.support.activity.ChatActivity;
import com.teldevo.support.activity.FaqActivity;
import com.teldevo.support.fs.Cache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.start.AppStart;
import stubserver.StubServer;

/** The game's other SDK calls from the app's start: what the game, the SDK process and the stand-in server got. */
public class SdkMiscJobsTest extends AppStart {
    /**
     * Empty parameter-type list, passed to nativeCall for bridge methods that take no arguments.
     */
    static final Class<?>[] NONE = {};
    /** The SDK holds its observers weakly: the game keeps its own. */
    SDKObserver observer;
    /**
     * Held in a field for the same reason as observer; a local variable could be collected before
     * the events arrive.
     */
    Observer2 lifecycleObserver;

    /**
     * Polls at most 1500 times, 20 ms apart, which is about 30 seconds of wall time. Each pass
     * idles the main looper so posted callbacks run. The final idle and assert make a timeout fail
     * the test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Where this test's part of the game's record begins (the record is the JVM's). */
    int mark = gameGot().length();

    /** What reached the game (llhsdk) during this test. */
    String gameGot() {
        // When mark's own initializer calls this, mark is still 0, so it returns the whole record
        // and mark becomes its length.
        try {
            // A missing llhsdk.record property makes new File(null) throw; that lands in the
            // RuntimeException branch and gives "".
            String all = new String(Files.readAllBytes(new File(System.getProperty("llhsdk.record")).toPath()), StandardCharsets.UTF_8);
            // Math.min keeps substring in range if the file is shorter than mark.
            return all.substring(Math.min(mark, all.length()));
        } catch (java.io.IOException | RuntimeException e) {
            // An unreadable or missing record counts as "nothing reached the game", so waitFor
            // keeps polling instead of erroring.
            return "";
        }
    }

    /**
     * Matches by substring against every request StubServer.device() recorded, so a path fragment
     * such as "/sharelink?" is enough.
     */
    static boolean requested(String request) throws Exception {
        for (String r : StubServer.device().requests()) {
            if (r.contains(request)) {
                return true;
            }
        }
        return false;
    }

    /** The game's device and app queries answer at once; the advertising id comes back later, to the game. */
    @Test
    @Override
    public void start() throws Exception {
        boot();
        // These device and app queries return synchronously through the reflective call, with no
        // callback.
        assertEquals(Build.VERSION.RELEASE, nativeCall(JniBridge.class, "getOSVersion", NONE));
        assertEquals(Build.MODEL, nativeCall(JniBridge.class, "getDeviceModel", NONE));
        assertEquals("1", nativeCall(JniBridge.class, "getAppVersion", NONE));
        // The calls this build routes to the domestic SDK it doesn't hold: the SDK refuses them.
        try {
            nativeCall(JniBridge.class, "wechatSendText", new Class<?>[] {String.class, int.class}, "hi", 0);
            // Reached only if no exception was thrown, and it fails the test then.
            assertTrue(false);
        } catch (InvocationTargetException e) {
            // Method.invoke wraps whatever the bridge method throws, so the SDK's exception is the
            // cause.
            assertTrue(e.getCause() instanceof LilithSDKException);
        }
        // The advertising id is not returned here; it arrives later as a callback in the game's
        // record.
        nativeCall(JniBridge.class, "getGoogleAid", NONE);
        waitFor(() -> gameGot().contains("callGoogleAidReceived("));
    }

    /** After the game's quick login, its account queries answer with the session the SDK process holds. */
    @Test
    public void accountQueriesAfterLogin() throws Exception {
        boot();
        Application app = RuntimeEnvironment.getApplication();
        nativeCall(JniBridge.class, "login", NONE);
        // The login call only starts an activity; the test builds each started screen itself from
        // its intent.
        AbroadAutoLoginActivity auto = Robolectric.buildActivity(AbroadAutoLoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The terms screen is started asynchronously by the auto-login screen, so the test waits
        // for its intent.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        ProtocolV2Activity terms = Robolectric.buildActivity(ProtocolV2Activity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        terms.findViewById(R.id.btn_abroad_protocol_g2_confirm).performClick();
        // Activities built separately do not pass results to each other, so the terms screen's
        // result is handed to the auto-login screen by hand.
        shadowOf(auto).receiveResult(shadowOf(auto).getNextStartedActivityForResult().intent,
                shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((CheckBox) login.findViewById(R.id.check_protocol)).setChecked(true);
        ((ViewGroup) login.findViewById(R.id.login_btn_group)).getChildAt(0).performClick();
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,0,-1,"));
        String uid = (String) nativeCall(JniBridge.class, "getUserId", NONE);
        // The callback ends with the user id and the token in that order, the same values the
        // bridge getters return.
        assertTrue(gameGot().contains("callLoginFinished(true,0,null,0,-1," + uid + "," + nativeCall(JniBridge.class, "getToken", NONE) + ")"));
        // The 0 and -1 here match the fourth and fifth callback arguments checked above.
        assertEquals("{\"login_type_value\":0,\"auth_type_value\":-1}", nativeCall(JniBridge.class, "getLoginType", NONE));
        assertTrue(((String) nativeCall(JniBridge.class, "getBoundTypes", NONE)).contains("\"login_type_value\":0"));
        assertEquals(true, nativeCall(JniBridge.class, "isNewUser", NONE));
        assertTrue(requested("POST app.sdk-vendor.example /api/sdk/login"));
    }

    /**
     * Settings and lifecycle reports made while the SDK process is gone wait; when it asks for a restart (type 2) the
     * game's side binds again and they reach the SDK process.
     */
    @Test
    public void settingsWaitForTheServiceThenReachTheSdkProcess() throws Exception {
        boot();
        Application app = RuntimeEnvironment.getApplication();
        LilithSDK sdk = LilithSDK.getInstance();
        Activity launcher = sdk.getActivity();
        final List<Object> lifecycle = new ArrayList<>();
        // Records only results[0] of each event, in arrival order.
        lifecycleObserver = new Observer2() {
            @Override
            public void onUpdate(int code, Object[] results) {
                lifecycle.add(results[0]);
            }
        };
        // Subscribes to event code 102, which carries the lifecycle reports.
        SdkRuntime.getInstance().addEventListener(lifecycleObserver, 102);
        // Android's part: the SDK process died, the game's connection hears of it.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(new ComponentName(app, SDKRemoteService.class));
        }
        assertNull(sdk.getRemoteService());
        Bundle config = new Bundle();
        config.putString("lilith_sdk_game_channel", "misc-test");
        sdk.setInitConfig(config);
        sdk.setLocale(Locale.KOREA);
        sdk.setOrientation(1);
        sdk.reportStart(launcher);
        sdk.reportStop(launcher);
        // Nothing is delivered while disconnected; the start and stop reports are held until the
        // service is back.
        assertTrue(lifecycle.isEmpty());
        // A type 2 broadcast on the SDK package's action asks the game's side to bind again.
        app.sendBroadcast(new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(app)).putExtra("type", 2));
        // Moves the main looper's clock forward 300 ms so that tasks posted with a delay up to
        // then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> sdk.getRemoteService() != null);
        waitFor(() -> lifecycle.size() >= 2);
        assertEquals("misc-test", SdkRuntime.getInstance().getOuterConfig().getString("lilith_sdk_game_channel"));
        assertEquals(Locale.KOREA, com.galnotra.sdk.base.BaseActivity.currentLocale);
        // The start report is delivered before the stop report, in the order they were made.
        assertEquals("[1, 4]", lifecycle.toString());
        // The SDK's own screens take the game's orientation.
        sdk.startBrowserActivity(launcher, "https://www.example.com/news", "News");
        SDKBrowserActivity browser = Robolectric.buildActivity(SDKBrowserActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Orientation 1 was set while disconnected, and the browser screen still gets it.
        assertEquals(1, browser.getRequestedOrientation());
    }

    /** A server alert from the SDK process shows its dialog on the game's activity; each order dialog shows in turn. */
    @Test
    public void sdkProcessAlertsShowDialogs() throws Exception {
        boot();
        Application app = RuntimeEnvironment.getApplication();
        // Type 13 carries the message and both button titles as extras.
        Intent alert = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(app)).putExtra("type", 13)
                .putExtra("alert_msg", "Server notice").putExtra("positive_title", "OK").putExtra("negative_title", "Later");
        app.sendBroadcast(alert);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Server notice", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A click on the positive button dismisses the dialog.
        assertTrue(!dialog.isShowing());
        for (String message : new String[] {"Order 1 pending", "Order 2 pending"}) {
            // new Intent(alert) copies the button titles, so each type 26 dialog has a negative
            // button; only the type and message are replaced.
            app.sendBroadcast(new Intent(alert).putExtra("type", 26).putExtra("alert_msg", message));
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(message, shadowOf(dialog).getMessage().toString());
            // Each dialog is dismissed before the next broadcast, so getLatestAlertDialog returns
            // the new one.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The game opens a web page: the SDK's browser loads it, shows a failed load with retry, and closeSDKUI closes it. */
    @Test
    public void visitWebOpensTheBrowser() throws Exception {
        boot();
        nativeCall(JniBridge.class, "visitWeb", new Class<?>[] {String.class}, "https://www.example.com/event");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SDKBrowserActivity browser = Robolectric.buildActivity(SDKBrowserActivity.class, intent).setup().get();
        WebView page = browser.findViewById(R.id.view_browser_view);
        assertEquals("https://www.example.com/event", shadowOf(page).getLastLoadedUrl());
        // The WebView's part: the page fails to load.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://www.example.com/event", null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; after a page start, the error makes the error
        // layout visible.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.example.com/event");
        View error = browser.findViewById(R.id.layout_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        PagesTestEnv.shot(browser, "sdk_browser_error");
        browser.findViewById(R.id.btn_retry).performClick();
        // Retry hides the error layout and reloads the page exactly once.
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shadowOf(page).getReloadInvocations());
        LilithSDK.getInstance().closeSDKUI();
        // closeSDKUI's finish runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isFinishing());
    }

    /** The game asks for its share QR code: the SDK process fetches the share link and hands back the image file. */
    @Test
    public void qrCodeOfTheShareLink() throws Exception {
        boot();
        // An array lets the anonymous observer write results that the lambda in waitFor can read.
        final Object[] result = new Object[2];
        observer = new SDKObserver() {
            @Override
            protected void generateQRCodeCall(boolean success, String path) {
                result[0] = success;
                result[1] = path;
            }
        };
        LilithSDK.getInstance().addSDKObserver(observer);
        LilithSDK.getInstance().generateQRCode(240, 240);
        // The QR code is made asynchronously after the share-link request; the observer gets
        // success and a file path.
        waitFor(() -> result[0] != null);
        assertTrue(requested("/sharelink?"));
        assertEquals(true, result[0]);
        assertTrue(new File((String) result[1]).length() > 0);

        // a view not measured yet asks for a zero size: no picture, and the game hears so
        result[0] = null;
        LilithSDK.getInstance().generateQRCode(0, 240);
        waitFor(() -> result[0] != null);
        // A zero width gives failure, not an exception or silence.
        assertEquals(false, result[0]);
    }

    /**
     * The game's customer-service calls reach the support kit: its screens open with the game's data, the unread count
     * reaches the game, and the SDK process's abnormal-order notice (type 18) opens the conversation.
     */
    @Test
    public void customerServiceFromTheGame() throws Exception {
        boot();
        Application app = RuntimeEnvironment.getApplication();
        // The unread count is pushed to the game during boot, before any customer-service call.
        waitFor(() -> gameGot().contains("callCSUnreadMsg("));
        assertEquals(0, nativeCall(JniBridge.class, "getUnreadMsgCount", NONE));
        nativeCall(JniBridge.class, "customerServiceFAQ", new Class<?>[] {String.class, String[].class},
                "{\"server\":\"s1\",\"level\":12}", new String[] {"vip"});
        assertEquals(FaqActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The game's JSON is merged into the support kit's cached properties, and an "android id"
        // entry is added.
        JSONObject properties = Cache.getInstance().getJSONObject("properties");
        assertEquals("s1", properties.getString("server"));
        assertEquals(12, properties.getInt("level"));
        assertTrue(properties.has("android id"));
        nativeCall(JniBridge.class, "customerServiceConversation", new Class<?>[] {String.class, String[].class},
                "{\"server\":\"s2\"}", null);
        assertEquals(ChatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The second call's JSON replaces the cached server value.
        assertEquals("s2", Cache.getInstance().getJSONObject("properties").getString("server"));

        app.sendBroadcast(new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(app)).putExtra("type", 18));
        shadowOf(Looper.getMainLooper()).idle();
        // A type 18 notice shows a dialog; its positive button opens the conversation screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The game's Facebook calls reach the SDK process and their answers reach the game. Facebook's servers are not
     * here, so the friends query fails; this app has no Facebook login set up, so the invite's action screen answers
     * failure (-1), as the code does then.
     */
    @Test
    public void facebookCallsAnswerTheGame() throws Exception {
        boot();
        // The game's Facebook set-up (its app id), as a game with Facebook does at its start.
        FacebookSdk.setApplicationId("100000000000001");
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        nativeCall(JniBridge.class, "fbQueryFriends", NONE);
        // With no server reachable, the friends query reports failure with code -1.
        waitFor(() -> gameGot().contains("callFbFriendsQueried(false,-1,"));
        nativeCall(JniBridge.class, "fbAppInvite", new Class<?>[] {String.class, String.class},
                "https://game.example/applink", "https://game.example/invite.png");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActionHandleActivity.class.getName(), intent.getComponent().getClassName());
        // The invite's answer reaches the game only once setup runs the action screen.
        Robolectric.buildActivity(ActionHandleActivity.class, intent).setup();
        waitFor(() -> gameGot().contains("callFbAppInviteResult(false,-1,"));
    }

    /** The deep link back to the game (lilithsdk://package?action=resume) opens the game again and closes itself. */
    @Test
    public void deepLinkResumesTheGame() throws Exception {
        boot();
        Application app = RuntimeEnvironment.getApplication();
        // The link's host is the app's own package name.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lilithsdk://" + app.getPackageName() + "?action=resume"));
        // Android's part: the link resolves to the activity the manifest names for it.
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(AbroadSchemeActivity.class.getName(), target.activityInfo.name);
        // An explicit class lets Robolectric build the activity that the link resolved to.
        link.setClassName(app, target.activityInfo.name);
        AbroadSchemeActivity scheme = Robolectric.buildActivity(AbroadSchemeActivity.class, link).setup().get();
        // The scheme screen finishes during setup and starts the game's main activity.
        assertTrue(scheme.isFinishing());
        assertEquals("sh.lilith.lilithchat.activities.LilithChatUnityPlayerActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The game's captcha check for its player: register hands back the server's challenge; the captcha screen's
     * answer (Geetest's service is not here: the test plays it) is validated by the server and the game's data returns.
     */
    @Test
    public void geetestRegisterThenValidate() throws Exception {
        boot();
        ((ViewGroup) AccountJobsTest.loginScreen().findViewById(R.id.login_btn_group)).getChildAt(0).performClick();
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,0,-1,"));
        final List<Bundle> results = new ArrayList<>();
        RemoteCallback callback = new RemoteCallback.RemoteCallbackStub() {
            @Override
            public void onResult(boolean success, int code, Bundle data) {
                // The success flag is stored in the returned bundle so that both steps can be
                // asserted on later.
                data.putBoolean("ok", success);
                results.add(data);
            }
        };
        Bundle check = new Bundle();
        check.putString("action", "bind");
        check.putString("batch_time", "1700000000");
        // Step 1 (register) returns the server's response JSON, which holds the challenge.
        LilithSDK.getInstance().httpGeeTest(1, check, callback);
        waitFor(() -> results.size() == 1);
        assertTrue(results.get(0).getBoolean("ok"));
        String challenge = new JSONObject(results.get(0).getString("response")).getString("challenge");
        // Geetest's part: its screen passes the challenge with a validate and its seccode.
        check.putString("geetest_challenge", challenge);
        check.putString("geetest_validate", "v1");
        check.putString("geetest_seccode", "v1|jordan");
        // Step 2 (validate) reuses the same bundle, which now carries the challenge, validate and
        // seccode fields.
        LilithSDK.getInstance().httpGeeTest(2, check, callback);
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(1).getBoolean("ok"));
        // The action from the request bundle comes back in the result data.
        assertEquals("bind", results.get(1).getString("action"));
        assertTrue(requested("POST apptest.sdk-vendor.example:11090 /geetest/check/register"));
        assertTrue(requested("POST apptest.sdk-vendor.example:11090 /geetest/check/validate"));
    }

    /** executeCommand: "test" echoes, any other command is answered as unsupported. */
    @Test
    public void commandsAnswerTheirCallback() throws Exception {
        boot();
        final List<String> answers = new ArrayList<>();
        LilithSDK.CommandExecuteCallback callback = new LilithSDK.CommandExecuteCallback() {
            @Override
            public void onCallback(String command, String code, String message) {
                answers.add(command + " " + code);
            }
        };
        // "test" returns null and echoes its argument, "ping", as the callback's code.
        assertNull(LilithSDK.getInstance().executeCommand(LilithSDK.getInstance().getActivity(), "test", "ping", callback));
        // Any other command returns a non-null value, and its callback gets code -1.
        assertNotNull(LilithSDK.getInstance().executeCommand(LilithSDK.getInstance().getActivity(), "gm_reset", "", callback));
        // Both callbacks ran synchronously, in call order, before this line.
        assertEquals("[test ping, gm_reset -1]", answers.toString());
    }
}
