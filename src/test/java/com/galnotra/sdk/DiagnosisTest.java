package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import sh.lilith.lilithchat.start.AppStart;
import stubserver.LogApi;
import stubserver.StubServer;

/**
 * The network diagnosis after its confirm dialog. Its report goes to a backup address the code fixes (in
 * 203.0.113.0/24), which no run connects to: the device's HTTP proxy setting (the JVM's ProxySelector) hands
 * requests for that range to the stand-in server, so the report reaches the stand-in and not that address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.DeviceSettings.class, AppStart.ThreadSleep.class})
public class DiagnosisTest {
    /** The addresses the proxy setting handed to the stand-in. */
    static final List<URI> PROXIED = new CopyOnWriteArrayList<>();
    static ProxySelector system;

    @BeforeClass
    public static void proxyTheFixedAddresses() throws Exception {
        ReportJobsTest.bindRealServices();
        system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getHost() != null && uri.getHost().startsWith("203.0.113.")) {
                    PROXIED.add(uri);
                    try {
                        return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                                new InetSocketAddress("127.0.0.1", StubServer.device().getPort())));
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                system.connectFailed(uri, sa, ioe);
            }
        });
    }

    @AfterClass
    public static void restoreProxy() {
        ProxySelector.setDefault(system);
    }

    /** The player confirms the check: the SDK process probes the API hosts and sends the report with the device data. */
    @Test
    public void confirmedDiagnosisSendsItsReport() throws Exception {
        ReportJobsTest.start();
        ReportJobsTest.pressDiagnosisKeys().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String report = ReportJobsTest.await(LogApi.UPLOADS, "/log/debug ", "\"context\":\"android|");
        assertTrue(report, report.contains("Diagnosing"));
        assertEquals("203.0.113.2", PROXIED.get(0).getHost());
        // after the "check has started" toast, the result's
        for (int i = 0; i < 600 && !String.valueOf(ShadowToast.getTextOfLatestToast()).contains(" report "); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("The network report has been sent.", ShadowToast.getTextOfLatestToast());
    }
}
