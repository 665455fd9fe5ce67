/*
 * Checks that LilithUnityPlayerActivity forwards its lifecycle, new intents and key events to
 * mUnityPlayer, whose public fields record what it was given. Robolectric's ActivityController
 * drives the activity through setup, a new intent, and then pause, stop and destroy, in that
 * order.
 */
package com.galnotra.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LilithUnityPlayerActivityTest {
    @Test
    public void playerGetsLifecycleIntentsAndKeys() {
        ActivityController<LilithUnityPlayerActivity> controller =
                Robolectric.buildActivity(LilithUnityPlayerActivity.class).setup();
        LilithUnityPlayerActivity activity = controller.get();
        // setup runs create, start and resume, so by now the player is both started and resumed.
        assertTrue(activity.mUnityPlayer.started && activity.mUnityPlayer.resumed);

        Intent intent = new Intent("resume");
        controller.newIntent(intent);
        assertEquals(intent, activity.mUnityPlayer.newIntents.get(0));
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        // While the player is alive, onKeyUp reports the key as handled and passes on the same
        // KeyEvent object.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, key));
        assertEquals(key, activity.mUnityPlayer.injectedEvents.get(0));

        controller.pause().stop().destroy();
        assertFalse(activity.mUnityPlayer.resumed);
        assertTrue(activity.mUnityPlayer.destroyed);
        // After destroy, the same key is no longer handled and onKeyUp returns false.
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, key));
    }
}
