/*
 * Runs the remote log path from end to end. LogManager is pointed at a local StubServer, a line
 * logged with LogUtils.re is posted at once, and the uploads the server recorded are polled until
 * one to /log/client_log carries that text. The server is stopped after each test, even when the
 * test fails.
 */
package com.galnotra.sdk.logger;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galnotra.sdk.common.util.LogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.LogApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LogManagerUploadTest {
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** A remote log line is queued in the log table and uploaded to the log host (pointed at the stand-in). */
    @Test
    public void remoteLogIsUploaded() throws Exception {
        server = StubServer.start();
        LogApi.register(server);
        // UPLOADS is static. Clearing it keeps uploads from earlier tests from satisfying the
        // search below.
        LogApi.UPLOADS.clear();
        LogManager manager = LogManager.getInstance();
        // The host override and disableInstallReport are both called before onCreate.
        manager.setOverrideLogHost("127.0.0.1:" + server.getPort());
        manager.disableInstallReport();
        manager.onCreate((Application) RuntimeEnvironment.getApplication());

        LogUtils.re("PayTest", "purchase verify failed");
        // The upload finishes on its own time, not inside this call, which is why the loop below
        // polls.
        manager.postLogsImmediately();

        String upload = null;
        // The loop runs up to 600 rounds of 100 ms, so about 60 seconds. Each recorded upload is
        // the path, a space, then the body, which is what the startsWith check relies on.
        for (int i = 0; i < 600 && upload == null; i++) {
            for (String u : LogApi.UPLOADS) {
                if (u.startsWith("/log/client_log ") && u.contains("purchase verify failed")) {
                    upload = u;
                }
            }
            Thread.sleep(100);
        }
        // If no upload matched, everything that was recorded is printed.
        assertTrue(String.valueOf(LogApi.UPLOADS), upload != null);
        assertTrue(upload, upload.contains("\"logs\""));
    }
}
