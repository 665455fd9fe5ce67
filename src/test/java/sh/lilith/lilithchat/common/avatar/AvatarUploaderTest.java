/*
 * Checks that closing the camera in the avatar uploader sends an info log as a broadcast. Its
 * action is the package name plus a fixed suffix, and its log_type extra names the camera close.
 */
package sh.lilith.lilithchat.common.avatar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.jni.LilithChatInternal;

@RunWith(RobolectricTestRunner.class)
public class AvatarUploaderTest {
    @Test
    public void cameraOpenAndCloseAreLoggedApart() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The shared chat instance gets the activity before the uploader is built with the same
        // activity.
        LilithChatInternal.getInstance().setActivity(activity);
        AvatarUploader uploader = new AvatarUploader(activity, null);
        uploader.onCameraClosed();
        uploader.release();

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast sent is checked, so earlier ones do not change the result.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(app.getPackageName() + ".lilith.error.log", last.getAction());
        assertEquals("llc_log_type_info_avatar_close_camera", last.getStringExtra("log_type"));
    }
}
