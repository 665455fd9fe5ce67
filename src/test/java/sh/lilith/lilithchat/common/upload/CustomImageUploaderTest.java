/*
 * Checks that CustomImageUploader reports three different endings through its listener's
 * onComplete(url, cancelled, rejected): a picker closed without a choice, a chosen file that does
 * not exist, and a camera closed without a picture. The first two arrive through onReceiveMessage
 * as activity results, and the main looper is idled after each so any work the uploader posted has
 * run. The last uses the uploader's camera callbacks directly. Each ending is recorded as one
 * comma-joined string in results, in arrival order.
 */
package sh.lilith.lilithchat.common.upload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.jni.LilithChatInternal;

@RunWith(RobolectricTestRunner.class)
public class CustomImageUploaderTest {
    private final List<String> results = new ArrayList<>();

    /**
     * Wraps an activity result as an ACTIVITY_RESULT_CALLBACK event whose payload is {request code
     * 5003, resultCode, data}; 5003 is the same code ChatCoreTest's album pick uses. Idling the
     * main looper runs what the uploader posted, so the listener has been called before deliver
     * returns, as the assertions rely on.
     */
    private void deliver(CustomImageUploader uploader, Activity activity, int resultCode, Intent data) {
        uploader.onReceiveMessage(MessageEvent.obtain(MessageEvent.MessageType.ACTIVITY_RESULT_CALLBACK,
                new Object[]{5003, resultCode, data}, 1, activity));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancellationAndFailureAreToldApart() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        LilithChatInternal.getInstance().setActivity(activity);
        CustomImageUploader uploader = new CustomImageUploader(activity, 512, new CustomImageUploader.CustomImageUploaderListener() {
            @Override
            public void onComplete(String url, boolean cancelled, boolean rejected) {
                results.add(url + "," + cancelled + "," + rejected);
            }
        });

        // the picker was left without a choice
        deliver(uploader, activity, Activity.RESULT_CANCELED, null);
        // the chosen file is gone
        ArrayList<String> images = new ArrayList<>();
        images.add("/no/such/image.png");
        deliver(uploader, activity, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_selected_images", images));
        // the camera closed without a picture
        uploader.onCameraClosed();
        // onPictureTakeFail comes right after onCameraClosed, yet results ends with only three
        // entries, so this pair yields a single cancelled completion.
        uploader.onPictureTakeFail(1, null);
        uploader.destroy();

        assertEquals(3, results.size());
        assertEquals("null,true,false", results.get(0));
        // A missing file gives a null url with both flags false, which is what tells a failure
        // apart from the cancellations on either side of it.
        assertEquals("null,false,false", results.get(1));
        assertEquals("null,true,false", results.get(2));
    }
}
