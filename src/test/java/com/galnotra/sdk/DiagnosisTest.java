/*
 * Runs the network diagnosis through its confirm dialog and checks three results. A debug report
 * with the device context and the word "Diagnosing" must reach the log API. The request must have
 * been seen with a full URL, as a proxy receives it. The final toast must say that the report was
 * sent.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import sh.lilith.lilithchat.start.AppStart;
import stubserver.LogApi;

/**
 * The network diagnosis after its confirm dialog. Its report goes to a backup address the code fixes (in
 * 203.0.113.0/24), which no run connects to: the device's HTTP proxy setting (stubserver.Device sets the JVM's
 * ProxySelector for every test and the start) hands requests for that range to the stand-in server, so the report
 * reaches the stand-in and not that address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.DeviceSettings.class, AppStart.ThreadSleep.class})
public class DiagnosisTest {
    @BeforeClass
    public static void bindRealServices() throws Exception {
        ReportJobsTest.bindRealServices();
    }

    /** The player confirms the check: the SDK process probes the API hosts and sends the report with the device data. */
    @Test
    public void confirmedDiagnosisSendsItsReport() throws Exception {
        ReportJobsTest.start();
        // pressDiagnosisKeys returns the confirm dialog; clicking its positive button starts the
        // check.
        ReportJobsTest.pressDiagnosisKeys().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a debug upload whose body carries the android context marker; the report is
        // also used as the assertion message, so a failure prints it.
        String report = ReportJobsTest.await(LogApi.UPLOADS, "/log/debug ", "\"context\":\"android|");
        assertTrue(report, report.contains("Diagnosing"));
        // It came as a proxy gets a request: for the fixed address, with the whole URL.
        ReportJobsTest.await(ReportJobsTest.requests(), "POST 203.0.113.2 http://203.0.113.2", "/log/debug");
        // after the "check has started" toast, the result's
        for (int i = 0; i < 600 && !String.valueOf(ShadowToast.getTextOfLatestToast()).contains(" report "); i++) {
            // Each of up to 600 rounds idles the main looper, so posted toasts appear, then sleeps
            // 50 ms, about 30 seconds in all; String.valueOf turns a missing toast into "null" so
            // contains never meets null.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The exact text is asserted after the polling, so a timeout fails here and shows the last
        // toast.
        assertEquals("The network report has been sent.", ShadowToast.getTextOfLatestToast());
    }
}
