/*
 * Launches the system image-capture activity, then decodes the photo it returns, can turn it
 * upright by its EXIF tag, shrinks it to fit the request's bounds and writes it as a JPEG.
 * startCamera has to run first. It creates a MediaStore entry for the camera to write into and
 * keeps the request and the applied configs as pending state. Only an onActivityResult call with
 * the same request code consumes that state. Listeners hear of the camera opening and closing,
 * then of success or a failure code. The MediaStore entry is deleted after every result.
 */
package sh.lilith.component.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sh.lilith.component.base.Component;
import sh.lilith.component.base.ComponentApi;

/**
 * Takes a picture with the device's camera app and writes it as a JPEG to the request's output path, scaled
 * down to the request's bounds.
 */
public final class CameraApi {
    public static final ComponentApi<CameraComponent, CameraComponentListener2> API =
            new ComponentApi<CameraComponent, CameraComponentListener2>() {
                @Override
                protected CameraComponent create() {
                    return new CameraComponent();
                }
            };

    /**
     * Failure codes passed to onPictureTakeFail. save returns 0 for success, so none of these may
     * be 0.
     */
    public static final int ERROR_CANCELLED = 1;
    public static final int ERROR_NO_PICTURE = 2;
    public static final int ERROR_WRITE = 3;

    private CameraApi() {
    }

    /**
     * quality goes straight to Bitmap.compress, which takes 0–100. A maxWidth or maxHeight of 0 or
     * less leaves that side unbounded. outputPath must be set, or startCamera refuses.
     */
    public static class CameraRequest {
        public int quality = 90;
        public String outputPath;
        public int maxWidth;
        public int maxHeight;
    }

    /**
     * What startCamera applied, handed to onCameraOpened and kept for the result. A null
     * captureUri means the camera got no EXTRA_OUTPUT, so only the thumbnail fallback in save
     * remains.
     */
    public static class CameraConfigs {
        public int requestCode;
        public boolean fixRotation;
        public Uri captureUri;

        @Override
        public String toString() {
            return "CameraConfigs{requestCode=" + requestCode + ", fixRotation=" + fixRotation
                    + ", captureUri=" + captureUri + "}";
        }
    }

    public interface CameraComponentListener2 {
        void onPictureTaken(CameraRequest request);

        void onCameraOpened(CameraConfigs appliedConfigs);

        void onCameraClosed();

        void onPictureTakeFail(int errorCode, CameraRequest request);

        void onCameraError(String errorMessage);
    }

    public static class CameraComponent extends Component<CameraComponentListener2> {
        /**
         * Only one capture can be pending. A second startCamera before the result replaces both
         * fields, and the first request code then no longer matches in onActivityResult.
         */
        private CameraRequest pendingRequest;
        private CameraConfigs pendingConfigs;

        /**
         * Opens the camera app; the picture comes back through the host's onActivityResult with requestCode.
         * fixRotation turns the picture upright by its EXIF orientation (devices that store it rotated).
         */
        public void startCamera(int requestCode, CameraRequest request, boolean fixRotation) {
            if (activity == null || request == null || request.outputPath == null) {
                for (CameraComponentListener2 l : listeners) {
                    l.onCameraError("no activity or output path");
                }
                return;
            }
            CameraConfigs configs = new CameraConfigs();
            configs.requestCode = requestCode;
            configs.fixRotation = fixRotation;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                // An empty MediaStore row gives the camera app a uri to write the full-size photo
                // to. If the insert throws, captureUri stays null and the camera is launched
                // without EXTRA_OUTPUT.
                configs.captureUri = activity.getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            } catch (Exception e) {
                configs.captureUri = null;
            }
            if (configs.captureUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, configs.captureUri);
            }
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                for (CameraComponentListener2 l : listeners) {
                    l.onCameraError(e.toString());
                }
                return;
            }
            // The pending fields are set only after the launch succeeded, so a failed launch
            // leaves any earlier pending capture as it was.
            pendingRequest = request;
            pendingConfigs = configs;
            for (CameraComponentListener2 l : listeners) {
                l.onCameraOpened(configs);
            }
        }

        @Override
        protected void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            CameraConfigs configs = pendingConfigs;
            CameraRequest request = pendingRequest;
            // Results for other request codes, or arriving with nothing pending, are ignored and
            // leave the pending state untouched.
            if (configs == null || configs.requestCode != requestCode) {
                return;
            }
            // The pending state is cleared before any listener runs, and the rest of the method
            // uses the local copies. A listener may therefore start a new capture from
            // onCameraClosed.
            pendingConfigs = null;
            pendingRequest = null;
            for (CameraComponentListener2 l : listeners) {
                l.onCameraClosed();
            }
            // Any result code other than RESULT_OK counts as cancelled, and data is not read at
            // all.
            int error = resultCode == Activity.RESULT_OK ? save(activity, configs, request, data) : ERROR_CANCELLED;
            // The MediaStore row is deleted whether save succeeded or not. By this point the
            // picture has been decoded and written, or given up on.
            if (configs.captureUri != null) {
                try {
                    activity.getContentResolver().delete(configs.captureUri, null, null);
                } catch (Exception ignored) {
                }
            }
            for (CameraComponentListener2 l : listeners) {
                if (error == 0) {
                    l.onPictureTaken(request);
                } else {
                    l.onPictureTakeFail(error, request);
                }
            }
        }

        private int save(Activity activity, CameraConfigs configs, CameraRequest request, Intent data) {
            Bitmap bitmap = null;
            // degrees stays 0 unless fixRotation is set, the API level is 24 or higher (where
            // ExifInterface can read an InputStream), and the tag names one of the three
            // rotations. Flipped or unknown orientations count as 0.
            int degrees = 0;
            try {
                if (configs.captureUri != null) {
                    InputStream in = activity.getContentResolver().openInputStream(configs.captureUri);
                    if (in != null) {
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                    if (configs.fixRotation && Build.VERSION.SDK_INT >= 24) {
                        in = activity.getContentResolver().openInputStream(configs.captureUri);
                        if (in != null) {
                            int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                            degrees = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                                    : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                                    : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                            in.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception also discards a bitmap that was already decoded, so the thumbnail
                // fallback below is tried instead.
                bitmap = null;
            }
            // When the camera had no EXTRA_OUTPUT, camera apps return a small bitmap in the "data"
            // extra. It is used only when nothing was read from captureUri.
            if (bitmap == null && data != null && data.getExtras() != null
                    && data.getExtras().get("data") instanceof Bitmap) {
                bitmap = (Bitmap) data.getExtras().get("data");
            }
            if (bitmap == null) {
                return ERROR_NO_PICTURE;
            }
            // w and h are the picture's size once rotated, so the bounds apply to the upright
            // image. Example: a 4000×3000 bitmap at 90° gives w=3000 and h=4000. With bounds
            // 1080×1920, scale=1080/3000=0.36, h*scale=1440 fits 1920, and the output is
            // 1080×1440.
            boolean swap = degrees == 90 || degrees == 270;
            int w = swap ? bitmap.getHeight() : bitmap.getWidth();
            int h = swap ? bitmap.getWidth() : bitmap.getHeight();
            float scale = 1f;
            if (request.maxWidth > 0 && w > request.maxWidth) {
                scale = (float) request.maxWidth / w;
            }
            // The height check uses the scale already chosen for width, so the smaller factor
            // wins. scale never exceeds 1, so pictures are never enlarged.
            if (request.maxHeight > 0 && h * scale > request.maxHeight) {
                scale = (float) request.maxHeight / h;
            }
            // A new bitmap is made only to shrink or rotate. Otherwise the decoded bitmap is
            // written as it is. The matrix scales first, then rotates, and filtering is on to
            // smooth the result.
            if (scale < 1f || degrees != 0) {
                Matrix m = new Matrix();
                m.postScale(scale, scale);
                m.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
            try {
                // Any existing file at outputPath is overwritten. A false result from compress and
                // an exception both report ERROR_WRITE.
                OutputStream out = new FileOutputStream(request.outputPath);
                boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, request.quality, out);
                out.close();
                return ok ? 0 : ERROR_WRITE;
            } catch (Exception e) {
                return ERROR_WRITE;
            }
        }
    }
}
