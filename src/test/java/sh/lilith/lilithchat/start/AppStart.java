package sh.lilith.lilithchat.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.base.jni.JniBridge;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.logger.LogManager;
import com.teldevo.support.Support;
import com.teldevo.support.database.FaqDbManager;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowProcess;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.LilithChatUnityPlayerActivity;
import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.common.network.DomainSwitcher;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.sdk.SdkSettings;
import stubserver.StubServer;
import stubserver.SupportApi;

/**
 * The app's start with Robolectric as Android: the stand-in server, the app (manifest's application class) and
 * its launcher activity, Android's start of the SDK process ":lilith_sdk" and its bound service, then the game's
 * part (the JniBridge and chat callbacks its native code makes). main() runs it and prints each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppStart.DeviceSettings.class)
public class AppStart {
    /** Above any pid_max, so /proc has no entry and the process name comes from ActivityManager. */
    static final int SDK_PID = 4194305;
    static StubServer server;
    static SupportApi support;
    static LilithSDK sdkProcessSdk;
    static LilithChatUnityPlayerActivity activity;
    static MainActivity chat;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * As on a device, SystemClock.sleep on a worker thread (the chat's one-second action sweep) waits; it doesn't
     * move the clock of the main thread's events (the 20-second window of the diagnosis key sequence, the chat's
     * 60-second recording limit). Robolectric's own moves the clock at once, so the sweep spun it on.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class ThreadSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowPausedSystemClock.advanceBy(Duration.ofMillis(millis));
                return;
            }
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The device's part, done when Android's part of Application.onCreate runs (BaseApplication calls it first):
     * the app's native library dir, and the hosts pointed at the stand-in server through the code's own settings.
     */
    @Implements(Application.class)
    public static class DeviceSettings extends ShadowApplication {
        @RealObject
        Application app;

        @Implementation
        protected void onCreate() {
            server = device();
            support = server.support();
            // Android fills in where the APK's native libraries are; Robolectric leaves it empty.
            app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path").split(File.pathSeparator)[0];
            Cache.init(app);
            Cache.getInstance().put("local_webapi_base", support.getBaseUrl());
            // a log host of the stand-in's, which speaks HTTP and HTTPS
            LogManager.getInstance().setOverrideLogHost("stats.example");
            DomainSwitcher.getInstance().setHosts(Collections.singletonList(server.getBaseUrl()));
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        if (System.getProperty("llhsdk.record") == null) {
            System.setProperty("llhsdk.record", File.createTempFile("llhsdk", ".txt").getPath());
        }
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The device's stand-in server, which stubserver.Device started before the app. */
    static StubServer device() {
        try {
            return StubServer.device();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void step(String name, Object result) {
        System.out.println("[start] " + name + ": " + result);
    }

    /** Android starts the SDK process: the app's onCreate runs there, under that process's name and statics. */
    public static LilithSDK startSdkProcess(Application app) throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>(am.getRunningAppProcesses());
        processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName() + LilithSDK.SDK_PROCESS_NAME, SDK_PID, null));
        shadowOf(am).setProcesses(processes);
        Field instance = LilithSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object gameProcessSdk = instance.get(null);
        int gamePid = Process.myPid();
        ShadowProcess.setPid(SDK_PID);
        instance.set(null, null);
        try {
            app.onCreate();
            return LilithSDK.getInstance();
        } finally {
            instance.set(null, gameProcessSdk);
            ShadowProcess.setPid(gamePid);
        }
    }

    /** Whether a request for this path reached the stand-in server. */
    static boolean received(String path) {
        for (String request : server.requests()) {
            if (request.split(" ")[2].startsWith(path)) {
                return true;
            }
        }
        return false;
    }

    /** A call the game's native code makes into a Java static, private or not. */
    public static Object nativeCall(Class<?> cls, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = cls.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** The whole start; the app itself was booted by Robolectric from the manifest before this runs. */
    public static void boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        step("stand-in server", server.getBaseUrl() + ", support kit " + support.getBaseUrl());
        step("application", app.getClass().getName() + ", game process " + LilithSDK.getInstance().isMainProcess());
        sdkProcessSdk = startSdkProcess(app);
        step("SDK process " + LilithSDK.SDK_PROCESS_NAME, "isSDKProcess=" + sdkProcessSdk.isSDKProcess()
                + ", runtime context=" + (SdkRuntime.getInstance().getContext() != null));
        activity = Robolectric.buildActivity(LilithChatUnityPlayerActivity.class).setup().get();
        step("launcher", activity.getClass().getSimpleName() + " resumed, remote service "
                + LilithSDK.getInstance().getRemoteService());

        Class<?>[] none = {};
        nativeCall(JniBridge.class, "start", none);
        nativeCall(JniBridge.class, "setOrientation", new Class<?>[] {int.class}, 6);
        nativeCall(JniBridge.class, "setLanguage", new Class<?>[] {String.class}, "en-US");
        step("JniBridge start, setOrientation(6), setLanguage(en-US)", "app id "
                + nativeCall(JniBridge.class, "getAppId", none) + ", package "
                + nativeCall(JniBridge.class, "getPackageName", none));
        nativeCall(LilithChatInternal.class, "nativeCallbackInit", new Class<?>[] {String.class, String.class},
                "start-app-key", "en_US");
        nativeCall(LilithChatInternal.class, "nativeCallbackSetUserInfo",
                new Class<?>[] {long.class, String.class, String.class}, 10001L, "start-session", "s1");
        shadowOf(Looper.getMainLooper()).idle();
        step("chat init(start-app-key, en_US), setUserInfo(10001)", "locale " + LilithChatInternal.getLocaleString());
        step("SDK's reachable proxy (ProxyIpChecker)", SdkRuntime.getInstance().getHttpsEngine().getResolvedHost());
        // The chat's env config loads on a thread of its own.
        for (int i = 0; i < 200 && !received("/api/im/env"); i++) {
            Thread.sleep(100);
        }
        // With the env config's IM host and port and the user, the chat core logs in to the IM stand-in.
        for (int i = 0; i < 300 && !server.im().isOnline(10001L); i++) {
            Thread.sleep(100);
        }
        step("chat IM", "user 10001 " + (server.im().isOnline(10001L) ? "logged in" : "not logged in") + " at "
                + SdkSettings.getInstance().getImHost() + ":" + SdkSettings.getInstance().getImPort());
        String device = DeviceUtils.getEmulatorCompatUniqueId(app);
        for (int i = 0; i < 300 && (!device.equals(Support.userId) || support.getDevice(CommonUtils.getDeviceId()) == null); i++) {
            Thread.sleep(100);
        }
        step("support kit", "logged in as " + Support.userId + ", stand-in knows the device "
                + (support.getDevice(CommonUtils.getDeviceId()) != null));
        Class<?>[] csArgs = {String.class, String[].class};
        nativeCall(JniBridge.class, "customerServiceFAQ", csArgs, "{}", new String[0]);
        Intent faq = shadowOf(activity).getNextStartedActivity();
        for (int i = 0; i < 300 && new FaqDbManager(app).getCategories().isEmpty(); i++) {
            Thread.sleep(100);
        }
        step("JniBridge customerServiceFAQ", (faq == null ? null : faq.getComponent().getShortClassName())
                + " with the stand-in's FAQ categories " + new FaqDbManager(app).getCategories().size());
        nativeCall(JniBridge.class, "customerServiceConversation", csArgs, "{}", new String[0]);
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        step("JniBridge customerServiceConversation", conversation == null ? null : conversation.getComponent().getShortClassName());
        // the game opens the chat: with no React view, its native pages
        nativeCall(LilithChatInternal.class, "nativeCallbackStartLilithChatUI", new Class<?>[] {int.class, String.class}, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        chat = open == null ? null : Robolectric.buildActivity(MainActivity.class, open).setup().get();
        step("chat open (nativeCallbackStartLilithChatUI(0, null))", chat == null ? "nothing" : chat.getClass().getSimpleName()
                + " shows " + chat.getTopPage().getClass().getSimpleName() + " \""
                + ((Toolbar) chat.findViewById(R.id.lilithchat_sdk_toolbar)).getTitle() + "\", tabs " + tabs(chat));
        step("stand-in server got", server.requests().size() + " requests");
        for (String request : server.requests()) {
            System.out.println("[start]   " + request);
        }
        File record = new File(System.getProperty("llhsdk.record"));
        step("reached the game (llhsdk)", record.exists()
                ? new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).trim() : "nothing");
    }

    /** The labels of the chat main page's tabs. */
    static List<String> tabs(MainActivity chat) {
        List<String> labels = new ArrayList<>();
        ViewGroup tabs = (ViewGroup) chat.findViewById(R.id.lilithchat_sdk_layout_tab_container);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            labels.add(((TextView) tabs.getChildAt(i).findViewById(R.id.lilithchat_sdk_tv_main_tab_bar_item)).getText().toString());
        }
        return labels;
    }

    /** Draws the activity's window into the screens dir. */
    static File shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File(System.getProperty("start.screens", "target/screens"));
        dir.mkdirs();
        File shot = new File(dir, name + ".png");
        try (FileOutputStream o = new FileOutputStream(shot)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return shot;
    }

    @Test
    public void start() throws Exception {
        boot();
        step("screenshot", shot(activity, "launcher").getPath());
        if (chat != null) {
            step("screenshot", shot(chat, "chat").getPath());
        }
    }
}
