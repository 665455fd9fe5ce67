/*
 * Checks that FirebaseReporter, after onCreate, forwards an event reported through
 * reportInMainProcess to the application's FirebaseAnalytics instance. The FirebaseAnalytics class
 * used here records logged events as strings in a public list, which is read back.
 */
package com.galnotra.sdk.base.report;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.base.report.firebase.FirebaseReporter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseReporterTest {
    /** Slip: analytics was made only in the SDK process while every event is reported in the main process. */
    @Test
    public void mainProcessEventsReachFirebase() {
        Application app = RuntimeEnvironment.getApplication();
        LilithSDK.getInstance().init(app);
        FirebaseReporter reporter = new FirebaseReporter();
        // onCreate runs in the same process that reports the event on the next line.
        reporter.onCreate();
        reporter.reportInMainProcess("level_up", null, Collections.singletonMap("level", "3"));
        List<String> events = FirebaseAnalytics.getInstance(app).events;
        // Each recorded string starts with the event name and a space. Only the last entry is
        // checked, so events logged earlier do not matter. The whole list is printed if the check
        // fails.
        assertTrue(events.toString(), !events.isEmpty() && events.get(events.size() - 1).startsWith("level_up "));
    }
}
