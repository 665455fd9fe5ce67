/*
 * Robolectric tests for a Components container built with camera, notch and orientation
 * components. Each listener appends a string to one shared events list, and the tests check that
 * list and the component results after forwarding activity callbacks. setUp builds the container,
 * calls onActivityCreate, then idles the main looper so posted work has run, including the first
 * notch report. Every test therefore begins after that report.
 */
package sh.lilith.component.orientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import sh.lilith.component.base.Components;
import sh.lilith.component.camera.CameraApi;
import sh.lilith.component.notch.NotchApi;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    /**
     * Event log shared by all three listeners, in arrival order; count() matches whole strings
     * only.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private Components components;

    private final CameraApi.CameraComponentListener2 camera = new CameraApi.CameraComponentListener2() {
        public void onPictureTaken(CameraApi.CameraRequest r) { events.add("taken"); }
        public void onCameraOpened(CameraApi.CameraConfigs c) { events.add("opened"); }
        public void onCameraClosed() { events.add("closed"); }
        public void onPictureTakeFail(int code, CameraApi.CameraRequest r) { events.add("fail " + code); }
        public void onCameraError(String msg) { events.add("error"); }
    };
    private final NotchApi.NotchComponentListener notch = new NotchApi.NotchComponentListener() {
        public void onSafeAreaInsetsChanged(Rect insets, List<Rect> areas) { events.add("insets " + insets.left + "," + insets.top + "," + insets.right + "," + insets.bottom + " " + areas.size()); }
        public Set<String> getDisabledBrands() { return null; }
    };
    private final OrientationApi.OrientationComponentListener orientation = new OrientationApi.OrientationComponentListener() {
        public void onDeviceOrientationChanged(int o) { events.add("device " + o); }
        public void onConfigurationOrientationChanged(int o) { events.add("config " + o); }
        public void onActualOrientationChanged(int o) { events.add("actual " + o); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        components = new Components.Builder(activity).withComponent(CameraApi.API, camera)
                .withComponent(NotchApi.API, notch).withComponent(OrientationApi.API, orientation).build();
        // Called with no saved state, as for a fresh activity.
        components.onActivityCreate(activity, null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cameraWritesScaledPictureToOutputPath() throws Exception {
        File out = File.createTempFile("shot", ".jpg");
        CameraApi.CameraRequest request = new CameraApi.CameraRequest();
        request.outputPath = out.getPath();
        request.maxWidth = 100;
        request.maxHeight = 100;
        components.getComponent(CameraApi.API).startCamera(2004, request, false);

        // The camera component starts the system capture intent for a result and does not return
        // the picture directly.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        // The picture arrives as a 400x200 bitmap in the "data" extra. Within a 100x100 bound the
        // scale is min(100/400, 100/200) = 0.25, giving 100x50 with the aspect ratio kept.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        components.onActivityResult(activity, 2004, Activity.RESULT_OK, result);

        // containsAll checks only that all three events happened, not their order.
        assertTrue(events.containsAll(java.util.Arrays.asList("opened", "closed", "taken")));
        Bitmap written = BitmapFactory.decodeFile(out.getPath());
        assertEquals(100, written.getWidth());
        assertEquals(50, written.getHeight());
    }

    @Test
    public void cameraCancelAndOtherRequestCodes() {
        CameraApi.CameraRequest request = new CameraApi.CameraRequest();
        request.outputPath = new File(activity.getCacheDir(), "x.jpg").getPath();
        components.getComponent(CameraApi.API).startCamera(5004, request, true);
        // Request code 1 is not the camera's, so this result must be ignored and no "closed" event
        // recorded.
        components.onActivityResult(activity, 1, Activity.RESULT_OK, null);
        assertTrue(!events.contains("closed"));
        // A cancelled result for the camera's code is reported as a failure carrying
        // ERROR_CANCELLED.
        components.onActivityResult(activity, 5004, Activity.RESULT_CANCELED, null);
        assertTrue(events.contains("fail " + CameraApi.ERROR_CANCELLED));

        // Once the listener is unregistered, starting the camera again must produce no events in
        // this log.
        components.unregisterComponent(CameraApi.API, camera);
        events.clear();
        components.getComponent(CameraApi.API).startCamera(5004, request, true);
        assertTrue(events.isEmpty());
    }

    @Test
    public void notchReportsInsetsOnceUntilTheyChange() {
        // The first report, zero insets and no cutout areas, happened during setUp. A focus change
        // with unchanged insets must not report again, so the count stays 1.
        assertNotNull(components.getComponent(NotchApi.API).getSafeAreaInsets());
        assertEquals(1, count("insets 0,0,0,0 0"));
        components.onActivityWindowFocusChanged(activity, true);
        assertEquals(1, count("insets 0,0,0,0 0"));
    }

    @Test
    public void orientationMapsSensorDegreesAndConfiguration() {
        OrientationApi.OrientationComponent c = components.getComponent(OrientationApi.API);
        // 90 and 100 degrees both map to REVERSE_LANDSCAPE, and the second reading must not repeat
        // the event: changes are reported once. 270 degrees maps to LANDSCAPE.
        c.onDeviceDegrees(90);
        c.onDeviceDegrees(100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, c.getDeviceOrientation());
        assertEquals(1, count("device " + ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE));
        c.onDeviceDegrees(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, c.getDeviceOrientation());

        // A copy is changed so that the activity's own configuration stays as it was.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        components.onActivityConfigurationChanged(activity, config);
        assertTrue(events.contains("config " + Configuration.ORIENTATION_LANDSCAPE));
    }

    private int count(String event) {
        int n = 0;
        for (String e : events) {
            if (e.equals(event)) {
                n++;
            }
        }
        return n;
    }
}
