package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galnotra.sdk.base.jni.JniBridge;
import com.galnotra.sdk.logger.LogItem;
import com.galnotra.sdk.logger.LogManager;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sh.lilith.lilithchat.start.AppStart;
import stubserver.LogApi;
import stubserver.SdkApi;
import stubserver.StubServer;

/**
 * The SDK's reports and housekeeping, from the app's start: the game's analytics calls (ReportManager in the game's
 * process, ReportCenter in the SDK process, the reporters with the event maps of the assets), the SDK's own log
 * uploads, the install report, native crashes and error logs, the launch link, the diagnosis key sequence, the
 * version check and the maintenance notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.DeviceSettings.class, AppStart.ThreadSleep.class})
public class ReportJobsTest {
    private static int requestsFrom;
    private static int uploadsFrom;

    @BeforeClass
    public static void bindRealServices() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("llhsdk.record", File.createTempFile("llhsdk", ".txt").getPath());
    }

    /**
     * The next test's app start is a process of its own: it begins with the JVM's own crash handler, not with the
     * handlers this start chained. With both chained, the SDK's and its log's handlers hand a crash round until the
     * stack overflows; the SDK's shutdown hooks did so at the JVM's exit, and the fork hung.
     */
    @After
    public void endProcess() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** The app's start; then, as Android's binder does, each call to the service runs under the SDK process. */
    static void start() throws Exception {
        requestsFrom = requests().size();
        uploadsFrom = LogApi.UPLOADS.size();
        AppStart.boot();
        final Field instance = LilithSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field sdkProcess = AppStart.class.getDeclaredField("sdkProcessSdk");
        sdkProcess.setAccessible(true);
        final Object sdkProcessSdk = sdkProcess.get(null);
        LilithSDK game = LilithSDK.getInstance();
        final RemoteService service = game.remoteService;
        game.remoteService = (RemoteService) Proxy.newProxyInstance(RemoteService.class.getClassLoader(),
                new Class<?>[] {RemoteService.class}, (proxy, method, args) -> {
                    Object caller = instance.get(null);
                    instance.set(null, sdkProcessSdk);
                    try {
                        return method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    } finally {
                        instance.set(null, caller);
                    }
                });
    }

    static Object nativeCall(String name, Class<?>[] types, Object... args) throws Exception {
        return AppStart.nativeCall(JniBridge.class, name, types, args);
    }

    /**
     * The first entry of the list (the server's since this test's start) that holds every part, waiting (main looper
     * idled) until one arrives.
     */
    /** The player presses the hidden volume-key sequence in the game's activity; the dialog it opens. */
    static AlertDialog pressDiagnosisKeys() throws Exception {
        Field launcher = AppStart.class.getDeclaredField("activity");
        launcher.setAccessible(true);
        Activity activity = (Activity) launcher.get(null);
        for (int key : new int[] {24, 25, 24, 25, 24, 24, 25, 25}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String await(List<String> list, String... parts) throws Exception {
        int from = list == requests() ? requestsFrom : list == LogApi.UPLOADS ? uploadsFrom : 0;
        for (int i = 0; i < 600; i++) {
            List<String> seen = new ArrayList<>(list);
            for (String s : seen.subList(Math.min(from, seen.size()), seen.size())) {
                boolean all = true;
                for (String part : parts) {
                    all &= s.contains(part);
                }
                if (all) {
                    return s;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        fail(String.join(" ", parts) + " not in " + list);
        return null;
    }

    /** The next activity the app started, created the way Android starts it. */
    static Activity startNext() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The SDK's notice dialog, once it shows. */
    static Dialog awaitNotice() throws Exception {
        Dialog notice = null;
        for (int i = 0; i < 600 && !(notice instanceof NoticeDialog && notice.isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            notice = ShadowDialog.getLatestDialog();
        }
        assertTrue(notice instanceof NoticeDialog && notice.isShowing());
        return notice;
    }

    static List<String> requests() throws Exception {
        return StubServer.device().requests();
    }

    @Test
    public void gameEventReachesTheReportersOfBothProcesses() throws Exception {
        start();
        nativeCall("report", new Class<?>[] {String.class, String.class, String[].class},
                "level_up", "", new String[] {"5"});
        // game process: Firebase under its own name from reportJson.txt
        await(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events,
                "level_up ", "new_event_name=level_up", "event_value1=5");
        // SDK process: AdWords remarketing under the Adjust name, its params from lilith_sdk_adwords_report.json
        await(AdWordsConversionReporter.sent, "remarketing 100200300 ", "action_type=LevelUp", "level=5");
    }

    /** Slip: the native revenue report passed the content id where the currency goes. */
    @Test
    public void nativeRevenueReportCarriesItsCurrency() throws Exception {
        start();
        nativeCall("reportWithRevenue", new Class<?>[] {String.class, double.class, String.class},
                "gem_pack_1", 0.99, "USD");
        await(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events,
                "purchase ", "currency=USD", "value=0.99");
        await(AdWordsConversionReporter.sent, "conversion 100200300 purchase-label 0.99 USD true");
    }

    @Test
    public void reportToLilithIsUploadedToTheLogServer() throws Exception {
        start();
        LilithSDK.getInstance().reportToLilithImmediate("tutorial_done", "step3");
        String upload = await(LogApi.UPLOADS, "/log/client_log ", "\"sender\":\"cp\"", "\"type\":\"tutorial_done\"");
        assertTrue(upload, upload.contains("step3"));
    }

    @Test
    public void loginDownloadAndPayReportsReachTheLogServer() throws Exception {
        start();
        LilithSDK sdk = LilithSDK.getInstance();
        sdk.reportGetVersion();
        sdk.reportBeginLogin(3, "player-7");
        sdk.reportEndLogin(3, "player-7", "", true);
        sdk.reportDownload("patch_2.zip", 2048, "10:00", "10:02", true);
        sdk.reportPrePay();
        sdk.reportPayFailed();
        sdk.reportPaySuccess();
        sdk.reportErrorLog("shader compile failed");
        List<String> requests = requests();
        await(requests, "GET ", "/log/client_log/get_version?");
        await(requests, "/log/client_log/begin_login?", "login_id=player-7");
        await(requests, "/log/client_log/end_login?", "first_login=true");
        await(requests, "/log/client_log/download?", "file_name=patch_2.zip");
        await(requests, "/log/client_log/pre_purchase?");
        await(requests, "/log/client_log/purchase_fail?");
        await(requests, "/log/client_log/purchase_success?");
        await(LogApi.UPLOADS, "/log/client_log/client_error ", "content=shader+compile+failed");
    }

    /** A harmless mistake: an event without a name is dropped by every reporter and the log store. */
    @Test
    public void eventWithoutNameIsDropped() throws Exception {
        start();
        int logged = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events.size();
        LilithSDK.getInstance().report("", "");
        LilithSDK.getInstance().reportToLilith("");
        assertEquals(logged, FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events.size());
        for (LogItem row : LogManager.getInstance().queryReports(100)) {
            assertFalse(row.getText(), row.getText().contains("\"type\":\"\""));
        }
    }

    /** The install report waits for the ad id (Adjust's callback) and goes out with the SDK's own arguments. */
    @Test
    public void installReportReachesTheLogServer() throws Exception {
        start();
        String install = await(requests(), "GET ", "/log/lilith_install?", "lilith_trac=0");
        assertTrue(install, install.contains("app_id=1") && install.contains("device_abi="));
        // the device's ids go over TLS
        assertTrue(StubServer.device().secureRequests().toString().contains("/log/lilith_install?"));
    }

    /** A native crash the game left in files/native_tomb is sent when the SDK process starts. */
    @Test
    public void nativeTombIsUploadedAtStart() throws Exception {
        File tomb = new File(RuntimeEnvironment.getApplication().getFilesDir(), "native_tomb");
        Files.write(tomb.toPath(), "signal 11 (SIGSEGV)\nbacktrace libgame.so+0x42".getBytes(StandardCharsets.UTF_8));
        start();
        await(LogApi.UPLOADS, "/log/client_log/client_error ", "NativeCrash", "SIGSEGV");
        for (int i = 0; i < 600 && tomb.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(tomb.exists());
    }

    /** Error logs sent by broadcast and by the game's native reportError reach the log server. */
    @Test
    public void errorLogsOfBroadcastAndGameReachTheLogServer() throws Exception {
        start();
        Intent intent = new Intent(ActionRegistry.ExtraKeys.getErrorLogPackageName(RuntimeEnvironment.getApplication()));
        intent.putExtra("log_type", "PluginError");
        intent.putExtra("log_info", "plugin load timeout");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        nativeCall("reportError", new Class<?>[] {String.class, String.class}, "GameError", "asset bundle missing");
        await(LogApi.UPLOADS, "/log/client_log/client_error ", "PluginError", "plugin+load+timeout");
        await(LogApi.UPLOADS, "/log/client_log/client_error ", "GameError", "asset+bundle+missing");
    }

    /** A link the game's activity is opened with reaches the game's native side (SDK event 14). */
    @Test
    public void deepLinkReachesTheGame() throws Exception {
        start();
        Field launcher = AppStart.class.getDeclaredField("activity");
        launcher.setAccessible(true);
        Activity activity = (Activity) launcher.get(null);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://invite?code=77")));
        shadowOf(Looper.getMainLooper()).idle();
        String record = new String(Files.readAllBytes(new File(System.getProperty("llhsdk.record")).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(record, record.contains("callLauchUrlUpdated(mygame://invite?code=77)"));
    }

    /** The hidden volume-key sequence on the game's activity opens the network diagnosis (URLs the game added too). */
    @Test
    public void volumeKeySequenceOpensTheDiagnosis() throws Exception {
        start();
        LilithSDK.getInstance().addDiagnoseUrl(new URL("https://cdn.game.test/patch"));
        AlertDialog dialog = pressDiagnosisKeys();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("Run a network check"));
        Field urls = DiagnoseReporter.class.getDeclaredField("extraUrls");
        urls.setAccessible(true);
        assertTrue(((List<?>) urls.get(SdkRuntime.getInstance().getDiagnoser())).contains(new URL("https://cdn.game.test/patch")));
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * At start the SDK process finds a reachable API address and checks the app's version with the server; the
     * game's login then shows the server's upgrade notice, whose one button (the upgrade is forced) opens the store.
     */
    @Test
    public void versionCheckAtStartShowsTheUpgradeNotice() throws Exception {
        SdkApi.latestVersion = 2;
        try {
            start();
            await(requests(), "POST ", "/api/sdk/version");
            assertEquals(Integer.valueOf(443), SdkRuntime.getInstance().getHttpsEngine().getResolvedHost().second);
            nativeCall("login", new Class<?>[0]);
            startNext();
            Dialog notice = awaitNotice();
            assertEquals("Version 2 is out", ((TextView) notice.findViewById(R.id.content)).getText().toString());
            assertEquals(View.GONE, notice.findViewById(R.id.btn_left).getVisibility());
            notice.findViewById(R.id.btn_right).performClick();
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=" + RuntimeEnvironment.getApplication().getPackageName(),
                    store.getDataString());
            assertTrue(notice.isShowing());
        } finally {
            SdkApi.latestVersion = 1;
        }
    }

    /** While the servers are down, the game's login is answered with a maintenance notice that the login screen shows. */
    @Test
    public void loginDuringMaintenanceShowsTheNotice() throws Exception {
        SdkApi.maintenance = "Servers are down for maintenance until 10:00 UTC";
        try {
            start();
            nativeCall("switchLogin", new Class<?>[0]);
            Activity login = startNext();
            ((CheckBox) login.findViewById(R.id.check_protocol)).setChecked(true);
            ((ViewGroup) login.findViewById(R.id.login_btn_group)).getChildAt(0).performClick();
            await(requests(), "POST ", "/api/sdk/login");
            Dialog notice = awaitNotice();
            assertEquals(SdkApi.maintenance, ((TextView) notice.findViewById(R.id.content)).getText().toString());
            assertEquals("Details", ((TextView) notice.findViewById(R.id.btn_left)).getText().toString());
        } finally {
            SdkApi.maintenance = null;
        }
    }
}
