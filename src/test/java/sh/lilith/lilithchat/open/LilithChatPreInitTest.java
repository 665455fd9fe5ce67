/*
 * Checks the game's pre-init entry point. A plain Application is refused with
 * IllegalArgumentException. A Robolectric Activity is accepted, and orientation code 2 comes back
 * through LilithChatInternal.getNetworkType as SCREEN_ORIENTATION_SENSOR_PORTRAIT. The stored
 * context is only checked to be an Application, because LilithChatInternal's static state lives on
 * across the tests of one process.
 */
package sh.lilith.lilithchat.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.jni.LilithChatInternal;

/** The game's pre-init: it needs an Activity, keeps it as the chat's context and maps the orientation code. */
@RunWith(RobolectricTestRunner.class)
public class LilithChatPreInitTest {
    @Test
    public void preInitNeedsAnActivityAndMapsTheOrientation() {
        try {
            LilithChat.preInit(RuntimeEnvironment.getApplication(), 1);
            // Reaching this line means the Application was accepted; the catch below swallows only
            // the expected IllegalArgumentException, so any other exception still fails the test.
            fail();
        } catch (IllegalArgumentException expected) {
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Code 2 is the value whose mapping the last assertion checks.
        LilithChat.preInit(activity, 2);

        // The first activity handed over is kept (another test may have been first in this process).
        assertTrue(LilithChatInternal.getContext() instanceof Application);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, LilithChatInternal.getNetworkType());
    }
}
