/*
 * Checks crash capture end to end: an uncaught exception on a named thread must appear among the
 * log store's crash rows, and then in a client log upload recorded in LogApi.UPLOADS.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnotra.sdk.logger.LogItem;
import com.galnotra.sdk.logger.LogManager;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sh.lilith.lilithchat.start.AppStart;
import stubserver.LogApi;

/** Crash capture, in a JVM of its own: one app start chains the processes' crash handlers once, as on a device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.DeviceSettings.class, AppStart.ThreadSleep.class})
public class CrashJobsTest {

    @BeforeClass
    public static void bindRealServices() throws Exception {
        // Uses the same service binding as ReportJobsTest, so both classes run against one setup.
        ReportJobsTest.bindRealServices();
    }

    /** A game thread dies: its crash is kept in the SDK's log store and uploaded by the start's flush. */
    @Test
    public void crashOfAGameThreadIsStoredAndUploaded() throws Exception {
        ReportJobsTest.start();
        Thread render = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("render thread lost its surface");
            }
        }, "GameRender");
        render.start();
        // join ensures the thread has died, and its crash has gone through the uncaught-exception
        // path, before the store is queried.
        render.join();
        boolean stored = false;
        // Scans up to 15 crash rows for one that names both the thread and the message.
        for (LogItem row : LogManager.getInstance().queryCrashes(15)) {
            stored |= row.getText().contains("GameRender") && row.getText().contains("lost its surface");
        }
        assertTrue(stored);
        // the log flush the SDK posts half a second after its start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Blocks until an upload to the client log path carries both the thread name and the
        // message; the looper was first advanced one second so that delayed main-thread tasks had
        // run.
        ReportJobsTest.await(LogApi.UPLOADS, "/log/client_log ", "GameRender", "lost its surface");
    }
}
