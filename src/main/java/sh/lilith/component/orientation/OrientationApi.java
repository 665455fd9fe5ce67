/*
 * Tracks three orientations: the device's, taken from the orientation sensor; the configuration's;
 * and the one the screen actually shows. onActivityCreate creates and enables the sensor listener,
 * and onActivityDestroy disables and drops it. Sensor events and configuration changes both
 * recompute the shown orientation from the configuration and the display rotation. Device and
 * shown orientations are reported only when they change. The configuration orientation is reported
 * on every configuration change.
 */
package sh.lilith.component.orientation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.Surface;

import sh.lilith.component.base.Component;
import sh.lilith.component.base.ComponentApi;

/**
 * Orientation of the device (from the sensor), of the configuration and of the screen as shown, each given
 * as ActivityInfo.SCREEN_ORIENTATION_* values (the configuration one as Configuration.ORIENTATION_*).
 */
public final class OrientationApi {
    public static final ComponentApi<OrientationComponent, OrientationComponentListener> API =
            new ComponentApi<OrientationComponent, OrientationComponentListener>() {
                @Override
                protected OrientationComponent create() {
                    return new OrientationComponent();
                }
            };

    private OrientationApi() {
    }

    public interface OrientationComponentListener {
        void onDeviceOrientationChanged(int orientation);

        void onConfigurationOrientationChanged(int orientation);

        void onActualOrientationChanged(int orientation);
    }

    public static class OrientationComponent extends Component<OrientationComponentListener> {
        /**
         * Both start as UNSPECIFIED, so the first real reading always differs and is reported.
         */
        private int deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        private int actualOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        private OrientationEventListener sensorListener;

        public int getDeviceOrientation() {
            return deviceOrientation;
        }

        @Override
        protected void onActivityCreate(Activity activity, Bundle savedInstanceState) {
            super.onActivityCreate(activity, savedInstanceState);
            sensorListener = new OrientationEventListener(activity) {
                @Override
                public void onOrientationChanged(int degrees) {
                    onDeviceDegrees(degrees);
                }
            };
            // Without a usable sensor the listener is never enabled, and deviceOrientation stays
            // UNSPECIFIED. The shown orientation is still computed below.
            if (sensorListener.canDetectOrientation()) {
                sensorListener.enable();
            }
            updateActualOrientation();
        }

        @Override
        protected void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
            // Passes Configuration.ORIENTATION_* straight through, even when the orientation is
            // the same as before.
            for (OrientationComponentListener l : listeners) {
                l.onConfigurationOrientationChanged(newConfig.orientation);
            }
            updateActualOrientation();
        }

        @Override
        protected void onActivityDestroy(Activity activity) {
            if (sensorListener != null) {
                sensorListener.disable();
                sensorListener = null;
            }
            super.onActivityDestroy(activity);
        }

        void onDeviceDegrees(int degrees) {
            // ORIENTATION_UNKNOWN, reported for example while the device lies flat, keeps the last
            // orientation.
            if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            int orientation;
            // Quarter sectors around 0, 90, 180 and 270 degrees. For example, 44° gives portrait,
            // 45° and 100° give reverse landscape, 135° gives reverse portrait, 225° and 300° give
            // landscape, and 315° gives portrait again.
            if (degrees >= 315 || degrees < 45) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (degrees < 135) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if (degrees < 225) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            if (orientation != deviceOrientation) {
                deviceOrientation = orientation;
                for (OrientationComponentListener l : listeners) {
                    l.onDeviceOrientationChanged(orientation);
                }
            }
            // Runs on every sensor event, even with no device change, so the shown orientation
            // follows rotations that produce no configuration change.
            updateActualOrientation();
        }

        private void updateActualOrientation() {
            if (activity == null) {
                return;
            }
            boolean landscape = activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int orientation;
            if (landscape) {
                // In landscape, rotation 0 or 90 counts as landscape and 180 or 270 as reverse. In
                // portrait, rotation 0 or 270 counts as portrait and 90 or 180 as reverse.
                orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            if (orientation != actualOrientation) {
                actualOrientation = orientation;
                for (OrientationComponentListener l : listeners) {
                    l.onActualOrientationChanged(orientation);
                }
            }
        }
    }
}
