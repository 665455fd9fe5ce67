/*
 * Runs the game's first login on a device with no stored player, from the native login call
 * through the terms and login screens to the game's success callback. Setup reuses
 * AccountJobsTest's game record without an activation code. The terms screen's result is relayed
 * by hand to the auto-login screen, quick login is chosen, and both the version and login
 * endpoints must have been requested.
 */
package com.galnotra.sdk.abroad;

import static com.galnotra.sdk.abroad.AccountJobsTest.NONE;
import static com.galnotra.sdk.abroad.AccountJobsTest.gameGot;
import static com.galnotra.sdk.abroad.AccountJobsTest.next;
import static com.galnotra.sdk.abroad.AccountJobsTest.requested;
import static com.galnotra.sdk.abroad.AccountJobsTest.startedForResult;
import static com.galnotra.sdk.abroad.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.lilith.lilithchat.start.AppStart.boot;
import static sh.lilith.lilithchat.start.AppStart.nativeCall;

import android.view.ViewGroup;
import android.widget.CheckBox;

import com.galnotra.sdk.R;
import com.galnotra.sdk.abroad.activity.AbroadAutoLoginActivity;
import com.galnotra.sdk.abroad.activity.LoginActivity;
import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;
import com.galnotra.sdk.base.jni.JniBridge;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sh.lilith.lilithchat.start.AppStart;

/** The game's first login on a device (its own JVM: no player stored yet). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppStart.DeviceSettings.class)
public class FirstLoginTest {
    /**
     * No activation code is set here, so the version check leads straight to the terms.
     */
    @BeforeClass
    public static void gameRecord() throws Exception {
        AccountJobsTest.gameRecord();
    }

    /** The game's login with no stored user: terms, then the login screen, where quick login reaches the game. */
    @Test
    public void firstLogin() throws Exception {
        boot();
        nativeCall(JniBridge.class, "login", NONE);
        AbroadAutoLoginActivity auto = next(AbroadAutoLoginActivity.class);
        // The terms screen is started asynchronously, so the test waits for a queued start first.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ProtocolV2Activity terms = next(ProtocolV2Activity.class);
        terms.findViewById(R.id.btn_abroad_protocol_g2_confirm).performClick();
        // Robolectric delivers no result itself, so the terms screen's code and intent are passed
        // to the auto-login screen.
        shadowOf(auto).receiveResult(startedForResult(auto, 1000),
                shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        LoginActivity login = next(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.check_protocol)).setChecked(true);
        ((ViewGroup) login.findViewById(R.id.login_btn_group)).getChildAt(0).performClick();

        // The login screen finishing marks the end of the flow, after which both server calls must
        // already have happened.
        waitFor(() -> login.isFinishing());
        assertTrue(requested("/api/sdk/version"));
        assertTrue(requested("/api/sdk/login"));
        // The game's callback can arrive after the screen finishes, so it gets its own wait.
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,0,-1,"));
        assertEquals(true, nativeCall(JniBridge.class, "isNewUser", NONE));
    }
}
