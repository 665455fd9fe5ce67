/*
 * Checks that a share-link request failing on every host ends as a failed QR-code result for the
 * game. It runs under Robolectric with AppStart's DeviceSettings and ThreadSleep shadows and uses
 * ReportJobsTest's bound services and request log. The test closes the app's pool in SdkApi and
 * asks for a QR code. It then waits for the expected GET and POST lines in the request log, and
 * pumps the main looper until the observer has seen a result.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnotra.sdk.common.util.AppUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sh.lilith.lilithchat.start.AppStart;
import stubserver.SdkApi;

/** The request failover chain (RequestDispatcher, its tasks and listeners) that the SDK's requests ride on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.DeviceSettings.class, AppStart.ThreadSleep.class})
public class FailoverTest {
    /** The SDK holds its observers weakly: the game keeps its own. */
    SDKObserver observer;

    @BeforeClass
    public static void bindRealServices() throws Exception {
        // Service binding happens once for the class, before any test runs.
        ReportJobsTest.bindRealServices();
    }

    /**
     * The game's share QR code while the app's pool is closed on every host: the share-link host answers an error,
     * the server list is asked for, the default API host is tried, and its error reaches the game as a failure.
     */
    @Test
    public void shareLinkFailingOnEveryHostReachesTheGameAsAFailure() throws Exception {
        ReportJobsTest.start();
        // The slot stays null until generateQRCodeCall runs, and a one-element array lets the
        // anonymous observer write to it.
        final Boolean[] result = new Boolean[1];
        observer = new SDKObserver() {
            @Override
            protected void generateQRCodeCall(boolean success, String path) {
                result[0] = success;
            }
        };
        LilithSDK.getInstance().addSDKObserver(observer);
        // The pool id is the app's "lilith_sdk_app_id" config value; the same value appears in the
        // GET's pool_id query.
        String pool = AppUtils.getConfigValue(RuntimeEnvironment.getApplication(), "lilith_sdk_app_id", "");
        SdkApi.CLOSED_POOLS.add(pool);
        try {
            LilithSDK.getInstance().generateQRCode(240, 240);
            ReportJobsTest.await(ReportJobsTest.requests(), "GET led.sdk-vendor.example", "/sharelink?", "pool_id=" + pool);
            ReportJobsTest.await(ReportJobsTest.requests(), "POST app.sdk-vendor.example", "/sharelink");
            // At most 600 rounds of idling the main looper and sleeping 50 ms, about 30 seconds.
            // If no result arrives, the slot stays null and the assert fails.
            for (int i = 0; i < 600 && result[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(Boolean.FALSE, result[0]);
        } finally {
            // The pool is reopened in finally, so later tests find their hosts answering again
            // even when an assert fails.
            SdkApi.CLOSED_POOLS.remove(pool);
        }
    }
}
