/*
 * Checks that a language set through the native callback posts work to the main looper the first
 * time, and posts nothing when the same value is set again.
 */
package sh.lilith.lilithchat.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.sdk.SdkSettings;

/** A new language is stored and rebuilds the chat view once; the same language again does not. */
@RunWith(RobolectricTestRunner.class)
public class SetLanguageTest {
    @Test
    public void viewIsRebuiltOnlyWhenTheLanguageChanges() {
        LilithChatInternal.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Drains whatever setActivity queued, so the isIdle checks below see only tasks posted by
        // the language callback.
        shadowOf(Looper.getMainLooper()).idle();
        LilithChatInternal.nativeCallbackSetLanguage("sw_KE");
        assertEquals("sw_KE", SdkSettings.getInstance().getServerHost());
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();

        // The looper was drained just above, so if it is still idle here, the repeated value
        // posted no task.
        LilithChatInternal.nativeCallbackSetLanguage("sw_KE");
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
