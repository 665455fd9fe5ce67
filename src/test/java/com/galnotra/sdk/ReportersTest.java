/*
 * Boots the app with AppConfig shadowing Resources so the SDK finds the vendor keys, then reports
 * level_up through JniBridge and checks each vendor library. Adjust is checked in its package
 * queue, after its first session and start delay. AppsFlyer and Facebook are checked through the
 * log lines ShadowLog keeps under their tags. start() grants INTERNET to both pids before reusing
 * ReportJobsTest's start, and the class shares that test's setup and crash-handler reset.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Process;

import androidx.test.platform.app.InstrumentationRegistry;

import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import sh.lilith.lilithchat.start.AppStart;

/**
 * The game's events reach the vendor reporters that the app's config turns on (Adjust, AppsFlyer, Facebook App
 * Events), under the names of the event map in reportJson.txt. The app ships no token or app id: this test sets them
 * in the app's config (the string resources the SDK reads by name) before the app starts. The vendors' servers are
 * not here (their names don't resolve in the JVM's hosts file).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.DeviceSettings.class, AppStart.ThreadSleep.class, ReportersTest.AppConfig.class})
public class ReportersTest {

    /** The app's config strings: these values stand in the app's res, the rest as built. */
    @Implements(Resources.class)
    public static class AppConfig extends ShadowResources {
        /**
         * Insertion order matters: a name's position is its id offset, and getString maps an id
         * back through the same position.
         */
        static final Map<String, String> VALUES = new LinkedHashMap<>();
        static {
            // For example, the Adjust token gets FIRST_ID, the AppsFlyer key FIRST_ID + 1, and the
            // Facebook id FIRST_ID + 2.
            VALUES.put("lilith_sdk_adjust_app_token", "h12testtoken");
            VALUES.put("lilith_sdk_apps_flyer_token", "h12TestDevKey");
            VALUES.put("lilith_sdk_facebook_app_id", "120120120120");
            // the same id where Facebook's library reads it (the manifest's com.facebook.sdk.ApplicationId)
            FacebookSdk.setApplicationId("120120120120");
        }
        /**
         * The base of the ids this shadow hands out. Only ids from here up to the number of
         * entries are served from VALUES.
         */
        private static final int FIRST_ID = 0x7f7f0000;
        @RealObject
        Resources resources;

        @Implementation
        protected int getIdentifier(String name, String defType, String defPackage) {
            List<String> names = new ArrayList<>(VALUES.keySet());
            // Only string lookups of these names are intercepted. Any other name or type falls
            // through to the real resources.
            if ("string".equals(defType) && names.contains(name)) {
                return FIRST_ID + names.indexOf(name);
            }
            // @Direct calls the real Resources method and bypasses this shadow, so the fallback
            // does not recurse.
            return reflector(ResourcesReflector.class, resources).getIdentifier(name, defType, defPackage);
        }

        @Implementation
        protected String getString(int id) {
            List<String> values = new ArrayList<>(VALUES.values());
            // Any id in this range gets its VALUES entry, whatever its origin. Ids outside the
            // range go to the real getString.
            if (id >= FIRST_ID && id < FIRST_ID + values.size()) {
                return values.get(id - FIRST_ID);
            }
            return reflector(ResourcesReflector.class, resources).getString(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            int getIdentifier(String name, String defType, String defPackage);

            @Direct
            String getString(int id);
        }
    }

    @BeforeClass
    public static void bindRealServices() throws Exception {
        // Same setup as ReportJobsTest: the property and the record file are set once, before any
        // start.
        ReportJobsTest.bindRealServices();
    }

    @After
    public void endProcess() {
        // endProcess uses no instance state, so a fresh ReportJobsTest is enough to clear the
        // crash handler.
        new ReportJobsTest().endProcess();
    }

    /** The game's event goes to Adjust with the map's token, its name as the new_event_name callback parameter. */
    @Test
    public void gameEventReachesAdjust() throws Exception {
        start();
        LilithSDK game = LilithSDK.getInstance();
        // the player leaves the game and comes back: the game's resume reaches Adjust in the SDK process
        Field launcher = AppStart.class.getDeclaredField("activity");
        launcher.setAccessible(true);
        Activity activity = (Activity) launcher.get(null);
        // Pause, then resume. The joins below wait for the threads that carry these to the SDK
        // process.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // the game's threads that hand pause and resume to the SDK process, whose main thread then runs them
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ActivityDispatchThread || t instanceof ActivityDispatchThreadAlt) {
                // Waits up to 120 s per thread. A thread still alive after that fails the test,
                // naming the thread.
                t.join(120000);
                assertFalse(t.getName() + " still hands the game's pause and resume on", t.isAlive());
            }
        }
        ActivityHandler adjust = (ActivityHandler) field(Adjust.getDefaultInstance(), "activityHandler");
        // Adjust's first session, and the end of the 0.2 s start delay the reporter asks for
        long end = System.currentTimeMillis() + 120000;
        // Loops until Adjust has an activity state and its start delay is over. Meanwhile it idles
        // the main looper as the SDK process, so queued Adjust work runs with that process's
        // LilithSDK. Fails after 120 s.
        while (field(adjust, "activityState") == null || adjust.getInternalState().isDelayStart()) {
            if (System.currentTimeMillis() > end) {
                fail("Adjust's first session has not begun, or its start delay has not ended");
            }
            idleInSdkProcess(game);
            Thread.sleep(50);
        }
        // the events the JVM's earlier starts tracked are still queued: this one comes after them
        int before = adjustEvents().size();
        reportLevelUp();
        // an event tracked while the start delay lasts gets its callback parameters when the delay ends
        List<ActivityPackage> events = adjustEvents();
        end = System.currentTimeMillis() + 120000;
        // Waits until the queue grows past the count taken before and its newest event holds
        // callback_params. A new event without them keeps it waiting.
        while (events.size() == before || !events.get(events.size() - 1).getParameters().containsKey("callback_params")) {
            if (System.currentTimeMillis() > end) {
                fail("no new event with callback parameters in Adjust's queue: " + events);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            events = adjustEvents();
        }
        // The newest EVENT package is taken as this report's, since the earlier ones were counted
        // before it.
        ActivityPackage event = events.get(events.size() - 1);
        assertEquals("lv7up2", event.getParameters().get("event_token"));
        // callback_params is a JSON string, so the mapped name LevelUp and the value 5 are matched
        // as text.
        String callbackParams = event.getParameters().get("callback_params");
        assertTrue(callbackParams, callbackParams.contains("\"new_event_name\":\"LevelUp\"")
                && callbackParams.contains("\"event_value1\":\"5\""));
    }

    @Test
    public void gameEventReachesAppsFlyer() throws Exception {
        // the library's own debug log, where it writes each event it sends
        AppsFlyerLib.getInstance().setDebugLog(true);
        start();
        reportLevelUp();
        awaitLog("AppsFlyer_5.4.3", "sendTrackingWithEvent: LevelUp");
    }

    @Test
    public void gameEventReachesFacebookAppEvents() throws Exception {
        // the library's own debug log of the app events it is handed
        FacebookSdk.setIsDebugEnabled(true);
        // Both switches are turned on before start, so this start's events are logged.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        start();
        reportLevelUp();
        awaitLog("FacebookSDK.AppEvents", "Created app event", "\"_eventName\":\"LevelUp\"", "\"event_value1\":\"5\"");
    }

    /** The app's start, with the install-time permission Android grants from the manifest to both processes. */
    private static void start() throws Exception {
        // INTERNET is granted to this pid and to AppStart's SDK_PID, because both simulated
        // processes run in this one JVM under the same uid.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Process.myPid(), Process.myUid(),
                Manifest.permission.INTERNET);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                (Integer) field(null, AppStart.class, "SDK_PID"), Process.myUid(), Manifest.permission.INTERNET);
        ReportJobsTest.start();
    }

    /** The game's level_up event, mapped to LevelUp for these vendors by reportJson.txt. */
    private static void reportLevelUp() throws Exception {
        // The same call ReportJobsTest makes: event level_up, an empty second argument and one
        // value, 5.
        ReportJobsTest.nativeCall("report", new Class<?>[] {String.class, String.class, String[].class},
                "level_up", "", new String[] {"5"});
    }

    private static void awaitLog(String tag, String... parts) throws Exception {
        for (int i = 0; i < 600; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                boolean all = true;
                for (String part : parts) {
                    // String.valueOf turns a null message into "null", so a log line without text
                    // is compared instead of throwing.
                    all &= String.valueOf(item.msg).contains(part);
                }
                if (all) {
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // After 600 rounds of 50 ms, fails and prints every line logged under the tag.
        fail(String.join(" ", parts) + " not in " + ShadowLog.getLogsForTag(tag));
    }

    /** The main thread's tasks, run as the SDK process's main thread runs them: with that process's LilithSDK. */
    private static void idleInSdkProcess(LilithSDK game) throws Exception {
        Field instance = LilithSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The same swap ReportJobsTest's proxy makes for service calls, applied here to the main
        // looper's tasks. game is restored even if a task throws.
        instance.set(null, field(null, AppStart.class, "sdkProcessSdk"));
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            instance.set(null, game);
        }
    }

    /** The events in Adjust's queue of packages waiting for its server. */
    private static List<ActivityPackage> adjustEvents() throws Exception {
        Object packages = field(field(Adjust.getDefaultInstance(), "activityHandler"), "packageHandler");
        List<ActivityPackage> events = new ArrayList<>();
        // Iterates over a copy of the queue, so the handler can add to the live one meanwhile.
        // Only EVENT packages are kept, so sessions and other kinds don't count.
        for (ActivityPackage p : new ArrayList<>((List<ActivityPackage>) field(packages, "packageQueue"))) {
            if (p.getActivityKind() == ActivityKind.EVENT) {
                events.add(p);
            }
        }
        return events;
    }

    private static Object field(Object owner, String name) throws Exception {
        // Reads a field declared on owner's own runtime class, not an inherited one. owner must
        // not be null, so static fields go through the three-argument form with null.
        return field(owner, owner.getClass(), name);
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on type itself; a missing name throws
        // NoSuchFieldException.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
