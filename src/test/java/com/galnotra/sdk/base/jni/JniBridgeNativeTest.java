/*
 * Checks what the native side receives through the JNI bridge. BridgeObserver turns SDK event
 * codes and their argument arrays into JniBridge calls, and each call is recorded as one line in
 * the file named by the llhsdk.record system property. A second test calls JniBridge's share entry
 * point and reads back the Intent it starts. The property has to be set before the first event is
 * sent, and it is cleared after each test.
 */
package com.galnotra.sdk.base.jni;

import static org.junit.Assert.assertEquals;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.LilithSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** What the game's native side (stubs/native/llhsdk.c) receives from the SDK's events through BridgeObserver. */
@RunWith(RobolectricTestRunner.class)
public class JniBridgeNativeTest {
    @After
    public void tearDown() {
        // Clearing it keeps later tests in the same JVM from writing into this test's temporary
        // file.
        System.clearProperty("llhsdk.record");
    }

    @Test
    public void sdkEventsReachTheNativeSide() throws Exception {
        File record = File.createTempFile("llhsdk", ".txt");
        System.setProperty("llhsdk.record", record.getPath());
        BridgeObserver observer = new BridgeObserver(new JniBridge());

        // A successful login (event 3) is given as user id, token, login type and an address. The
        // expected line shows the login type arriving as the pair 1,0, and the address is not
        // passed on.
        observer.onUpdate(3, new Object[]{42L, "tok", LoginType.TYPE_LILITH_LOGIN, "1.2.3.4"});
        // A failed login is given as the flag, null and error code 7. It arrives with the message
        // "Login failed", -1,-1 in place of a login type, and null user fields.
        observer.onUpdate(3, new Object[]{false, null, 7});
        // A payment (event 5) is given as success, 99, product id and pay type. TYPE_GOOGLE
        // arrives as 1.
        observer.onUpdate(5, new Object[]{true, 99, "gem_1", PayType.TYPE_GOOGLE});

        // There is one line per call, in the order onUpdate was called, so indexes 0 to 2 match
        // the three events above.
        List<String> lines = Files.readAllLines(record.toPath(), StandardCharsets.UTF_8);
        assertEquals("callLoginFinished(true,0,null,1,0,42,tok)", lines.get(0));
        assertEquals("callLoginFinished(false,7,Login failed,-1,-1,null,null)", lines.get(1));
        assertEquals("callPayFinished(true,0,null,99,gem_1,1)", lines.get(2));
    }

    /** Slip: the game's share title went out as the shared URL. */
    @Test
    public void fbShareUrlSharesTheUrl() {
        LilithSDK.getInstance().init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JniBridge bridge = new JniBridge();
        // The activity is handed to the bridge first, because the share screen is started from it
        // and read back from its shadow below.
        bridge._onActivityCreated(activity);
        bridge._fbShareUrl("Title", "Desc", "https://game.test/share", "https://game.test/p.png");

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // The share arguments travel in a Bundle under "action_bundle". Each of the four must land
        // under its own key, so a swapped URL and title fails here.
        Bundle share = started.getBundleExtra("action_bundle");
        assertEquals("https://game.test/share", share.getString("share_url"));
        assertEquals("Title", share.getString("share_title"));
        assertEquals("Desc", share.getString("share_desc"));
        assertEquals("https://game.test/p.png", share.getString("preview_url"));
    }
}
