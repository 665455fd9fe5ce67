/*
 * Builds on the AppStart harness to cover two jobs. start() launches the SDK process, initialises
 * the UI-less edition and a game activity, and loads a local HTML page with a jsbridge link; the
 * link must open the switch-or-link screen, and a logout from the game must reach the page. The
 * second test finds the SDK process by its name suffix and asks the SDK to kill it after 1000 ms.
 * It then checks that this pid was killed once the main looper's clock had passed the delay.
 */
package com.galnotra.sdk;

import static com.galnotra.sdk.SdkMiscJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebViewClient;

import com.galnotra.sdk.special.uiless.LilithUILess;
import com.galnotra.sdk.special.uiless.UILessSwitchOrLinkActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import sh.lilith.lilithchat.activities.LilithChatUnityPlayerActivity;
import sh.lilith.lilithchat.start.AppStart;

/** The UI-less edition's web page calls, and the game ending the SDK process. */
public class WebAndProcessJobsTest extends AppStart {
    /**
     * The same jsbridge URL, carrying URL-encoded JSON params, is both the page's link and the URL
     * handed straight to the WebViewClient below.
     */
    static final String SWITCH_OR_LINK = "jsbridge://com.galnotra.sdk/lilith/switch_or_link?params=%7B%7D";
    static final String PAGE = "<html><body><a id='switch' href='" + SWITCH_OR_LINK + "'>switch</a></body></html>\n";

    /**
     * A UI-less game starts the SDK's UI-less edition (this app's BaseApplication starts the plain one): its page
     * opens the switch-or-link screen and hears the logout.
     */
    @Test
    @Override
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startSdkProcess(app);
        LilithSDK.getInstance(LilithUILess.class).init(app);
        Activity game = Robolectric.buildActivity(LilithChatUnityPlayerActivity.class).setup().get();
        waitFor(() -> LilithSDK.getInstance().getRemoteService() != null);
        File page = new File(game.getFilesDir(), "uiless_page.html");
        // The page is written into the game's files directory and then loaded through a file URL.
        Files.write(page.toPath(), PAGE.getBytes(StandardCharsets.UTF_8));
        JsBridgeJobsTest.GameWebView web = new JsBridgeJobsTest.GameWebView(game);
        LilithSDKWebApi.getInstance().start(game, web);
        web.loadUrl("file://" + page.getPath());
        // Clears the activities started so far, so getNextStartedActivity below returns the one
        // the link opens.
        shadowOf(app).clearNextStartedActivities();

        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the client handled the jsbridge URL itself instead of letting the WebView
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(web, SWITCH_OR_LINK));
        assertEquals(UILessSwitchOrLinkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The game logs the player out.
        assertTrue(LilithSDK.getInstance(LilithUILess.class).clearAutoLogin());
        waitFor(() -> web.got("javascript:window.lilithBridge.handleReceivers('LOGOUT_SUCCESS', '{}')"));
    }

    /** killSDKProcess: once the game's delay is up the SDK process's service side kills its own process. */
    @Test
    public void killSdkProcessAfterTheDelay() throws Exception {
        boot();
        // sdkPid stays 0 if no running process name ends with SDK_PROCESS_NAME.
        int sdkPid = 0;
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
            if (p.processName.endsWith(LilithSDK.SDK_PROCESS_NAME)) {
                sdkPid = p.pid;
            }
        }
        // The kill is delayed by the given 1000 ms, which the idleFor below moves the looper's
        // clock past.
        LilithSDK.getInstance().killSDKProcess(1000);
        // One JVM holds both processes: while the main looper runs the SDK process's delayed task, its pid is that one.
        int gamePid = Process.myPid();
        // setPid makes Process.myPid report the SDK process's pid while its delayed task runs; the
        // finally block restores the game's pid even if the assertion fails.
        ShadowProcess.setPid(sdkPid);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertTrue(ShadowProcess.wasKilled(sdkPid));
        } finally {
            ShadowProcess.setPid(gamePid);
        }
    }
}
