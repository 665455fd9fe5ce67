/*
 * Runs the avatar change for the signed-in user, from permission request through camera or album,
 * optional cropping, upload, and a server update. Each step is tied to the next by request codes:
 * 2002 and 2001 for permissions, 2004 for the camera, 2003 for the picker, 2007 for the cropper,
 * and 2006 and 2005 for the settings screen. Activity results arrive as ACTIVITY_RESULT_CALLBACK
 * messages from MessageDispatcher and are replayed on the main looper into handleActivityResult.
 * The permission methods set userId, which the upload path and the server call then read. Create
 * the uploader with a live Activity and call release when done.
 */
package sh.lilith.lilithchat.common.avatar;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.component.base.Components;
import sh.lilith.component.camera.CameraApi;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.ImageCropperActivity;
import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.activities.PermissionHost;
import sh.lilith.lilithchat.config.UiConfigs;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.upload.AvatarService;
import sh.lilith.lilithchat.lib.upload.AvatarUploadCallback;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.BitmapUtils2;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.lib.util.StorageUtils;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.react.util.JsonConverter;
import sh.lilith.lilithchat.sdk.SdkStrings;

/**
 * One object serves as camera listener, permission host and event listener, so every callback in
 * the flow reads the same userId, pendingImagePath and listener.
 */
public class AvatarUploader implements CameraApi.CameraComponentListener2, PermissionHost, EventListener{
    /**
     * Held weakly so the uploader does not keep the activity alive; getActivity can return null
     * once it is gone, and most callbacks check for that.
     */
    private WeakReference<Activity> activityRef;
    private Components components;

    private static final int sBitmapCacheLimit = UiConfigs.getInstance().getApiConfig().getCacheLimit();

    /**
     * Told the outcome exactly once per finished upload attempt, always on the main looper.
     */
    private AvatarUploaderListener listener;
    private PermissionHost.PermissionRequester permissionRequester;
    /**
     * Output file for the camera. openCamera reuses it if it is still set, and onPictureTaken
     * clears it so the next capture gets a fresh path.
     */
    private String pendingImagePath;
    /**
     * Stays -1 until requestCameraPermission or requestAlbumPermission finds a user with a
     * positive uid; the upload path and the setAvatar body both use it.
     */
    private long userId = -1;

    public interface AvatarUploaderListener {
        /**
         * On success url is the new avatar and code is 0; on upload failure url is null and code
         * is -1; on a server rejection it carries the server's code and message.
         */
        void onComplete(String url, int code, String errorMsg);
    }

    /**
     * Each registration made here (permission callbacks, dispatcher listener, camera component) is
     * undone in release, so an uploader that is never released keeps receiving activity results.
     */
    public AvatarUploader(Activity activity, AvatarUploaderListener listener) {
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        permissionRequester = new PermissionHost.PermissionRequester(this);
        permissionRequester.registerCallbacks();
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.ACTIVITY_RESULT_CALLBACK, this);
        components = new Components.Builder(activity).withComponent(CameraApi.API, this).build();
        // Forwards the activity's create event with its intent extras so the camera component
        // starts in step with the host.
        components.onActivityCreate(activity, activity.getIntent().getExtras());
    }

    public void release() {
        permissionRequester.unregisterCallbacks();
        MessageDispatcher.getInstance().removeListenerFromAll(this);
        if (components != null) {
            // The component gets the activity, or null if it has already been collected.
            components.onActivityDestroy(getActivity());
        }
    }

    private Activity getActivity() {
        if(activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    /**
     * Returns silently when nobody is signed in, so no dialog or callback follows; otherwise the
     * answer comes back under code 2002 in onRequestPermissionsResult.
     */
    public void requestCameraPermission() {
        UserInfo2 userInfo = SessionManager.getInstance().getCurrentUser();
        if (userInfo == null || userInfo.uid <= 0) {
            return;
        }
        userId = userInfo.uid;
        permissionRequester.requestPermissions(2002,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * Same guard as the camera path; the answer arrives under code 2001 and leads to the image
     * picker.
     */
    public void requestAlbumPermission() {
        UserInfo2 userInfo = SessionManager.getInstance().getCurrentUser();
        if (userInfo == null || userInfo.uid <= 0) {
            return;
        }
        userId = userInfo.uid;
        permissionRequester.requestPermissions(2001,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * Handles the picker (2003) and cropper (2007) results here. Every result, including these, is
     * then passed on to components, which is how the camera's own code reaches it.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        if (requestCode == 2003) { // ALBUM_REQUEST_CODE
            if (activity == null) {
                return;
            }
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // Dimensions reported by the picker, defaulting to 0 when absent; they become part of
            // the upload path.
            int imageWidth = data.getIntExtra("result_selected_image_width", 0);
            int imageHeight = data.getIntExtra("result_selected_image_height", 0);
            Logger.info("CropImage", "imageWidth = " + imageWidth + ", imageHeight = " + imageHeight);
            ImageSize imageSize = new ImageSize(imageWidth, imageHeight);

            List<String> images = data.getStringArrayListExtra("result_selected_images");

            String path = null;

            // Only the first selection is used; the picker is started with a limit of 1.
            if (images.size() > 0) {
                path = images.get(0);
            }

            if (path != null) {
                Logger.info("selected image: %s", path);

                final File imageFile = new File(path);
                // A vanished file ends the flow with a toast and no listener call.
                if (!imageFile.exists()) {
                    ToastHelper.showToast(SdkStrings.getString(R.string.lilithchat_sdk_failed_to_send_message_file_not_existing));
                    return;
                }

                // Picked images go straight to upload. Camera photos go through the 2007 crop step
                // first.
                cropAndUpload(activity, imageFile, imageSize);
            }
        } else if (requestCode == 2007) { // CROP_REQUEST_CODE
            if (resultCode == android.app.Activity.RESULT_OK) {
                String path = ImageCropperActivity.getOutputPath(data);
                int imageWidth = ImageCropperActivity.getOutputWidth(data);
                int imageHeight = ImageCropperActivity.getOutputHeight(data);
                Logger.info("CropImage", "imageWidth = " + imageWidth + ", imageHeight = " + imageHeight);

                ImageSize imageSize = new ImageSize(imageWidth, imageHeight);
                final File imageFile = new File(path);
                if (imageFile.exists()) {
                    cropAndUpload(activity, imageFile, imageSize);
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
                if (cropError != null) {
                    cropError.printStackTrace();
                }
            }
        }

        // Runs even when the activity is null, in which case the component receives null.
        if (components != null) {
            components.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public Activity getOwnerActivity() {
        return getActivity();
    }

    /**
     * Picks the explanation text by request code and returns null for any other code. The
     * permissions array is not read, which is why onRequestPermissionsResult passes null.
     */
    @Override
    public String onShowRationalDialog(int requestCode, String[] permissions) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        switch(requestCode) {
            case 2002:
                return activity.getString(R.string.lilithchat_sdk_extension_menu_camera_permission_explain);
            case 2001:
                return activity.getString(R.string.lilithchat_sdk_extension_menu_album_permission_explain);
        }
        return null;
    }

    /**
     * Granted opens the camera or picker. If it is denied and no rationale is due, a blocking
     * dialog offers to ask again, but only when permissionDenied is true; otherwise nothing
     * happens. If a rationale is due, a snackbar links to app settings. An empty grantResults does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults, boolean shouldShowRequestPermissionRationale,
                                           boolean permissionDenied) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (requestCode) {
            case 2002:
                // Only the first result, the camera permission here, decides the branch.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera(activity);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    final String showReason = onShowRationalDialog(requestCode, null);
                    if (!shouldShowRequestPermissionRationale) {
                        if (!permissionDenied) {
                            return;
                        }
                        // Neither back nor an outside touch closes it, so the user must pick OK or
                        // Cancel.
                        boolean cancelable = false;
                        AlertDialog dialog = new AlertDialog.Builder(getOwnerActivity())
                                .setCancelable(cancelable)
                                .setMessage(showReason)
                                .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Runtime permissions exist only from API 23, so on older
                                        // systems OK just closes the dialog.
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            permissionRequester.requestPermissionsWithRationale(
                                                    2002,
                                                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    false);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.lilithchat_sdk_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        return;
                    }

                    // The settings action uses code 2006, which handleActivityResult does not
                    // match itself and only forwards to components.
                    Snackbar snackbar = CommonUtil.showSnackbar(activity, showReason)
                            .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    permissionRequester.openAppSettings(2006);
                                }
                            })
                            .setActionTextColor(activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                    View snackView = snackbar.getView();
                    snackView.setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                    snackbar.show();
                }
                break;
            case 2001:
                // Opens the picker in image mode with a limit of one, and the result comes back
                // under 2003.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImagePickerActivity.startPicker(
                            activity, 2003, ImagePickerActivity.PickerMode.IMAGE_PICKER, 1 , true);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    final String showReason = onShowRationalDialog(requestCode, null);
                    if (!shouldShowRequestPermissionRationale) {
                        if (!permissionDenied) {
                            return;
                        }
                        // Same blocking dialog as the camera branch, asking again for the storage
                        // permissions.
                        boolean cancelable = false;
                        AlertDialog dialog = new AlertDialog.Builder(getOwnerActivity())
                                .setCancelable(cancelable)
                                .setMessage(showReason)
                                .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            permissionRequester.requestPermissionsWithRationale(
                                                    2001,
                                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    false);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.lilithchat_sdk_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        return;
                    }

                    Snackbar snackbar = CommonUtil.showSnackbar(activity, showReason)
                            .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The album counterpart of 2006, forwarded in the same way.
                                    permissionRequester.openAppSettings(2005);
                                }
                            })
                            .setActionTextColor(activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                    View snackView = snackbar.getView();
                    snackView.setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                    snackbar.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The upload path is fixed on the calling thread from userId and the picker or cropper size.
     * The upload runs on ThreadManager. Success leads on to updateAvatar, and failure ends with a
     * -1 report.
     */
    private void cropAndUpload(final Activity activity, final File imageFile, final ImageSize imageSize) {
        final String uploadPath = AvatarService.buildUploadPath(userId, imageSize);
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                AvatarService.upload(uploadPath, imageFile, new AvatarUploadCallback() {
                    @Override
                    public void onUploadFinished(boolean success) {
                        if (!success) {
                            // Failure shows a network toast and reports -1 with the same text,
                            // posted to the main looper because this callback's thread is not the
                            // UI thread.
                            final String networkError = activity.getString(R.string.lilithchat_sdk_network_error);
                            ToastHelper.showToast(networkError);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onComplete(null, -1, networkError);
                                    }
                                }
                            });
                            return;
                        }
                        // The public URL comes from the same path used for the upload, so both
                        // refer to the same object.
                        final String avatarUrl = AvatarService.resolveUrl(uploadPath);

                        // Decodes a screen-sized copy of the local file so it can be shown without
                        // downloading it again. Null means nothing is cached.
                        final Bitmap sizedBits = BitmapUtils2.decodeBitmapForScreen(
                                imageFile.getAbsolutePath(), getActivity());

                        if (sizedBits != null) {
                            // Cached under the URL plus "!big", so a lookup by that key finds the
                            // new image right away.
                            BitmapHelper.getLoader().put(avatarUrl + "!big", sizedBits);
                        }

                        // Only files ending in .imgcap are deleted, so images the user picked from
                        // the album are left in place.
                        if (imageFile.getPath().endsWith(".imgcap")) {
                            imageFile.delete();
                        }

                        updateAvatar(activity, avatarUrl);
                    }
                });
            }
        });
    }

    /**
     * Sends uid and URL to user.setAvatar. On code 0 it updates the in-memory session user,
     * refreshes basic info, broadcasts USER_AVATAR_UPDATED with the same body, and then reports
     * success; otherwise it reports the server's code.
     */
    private void updateAvatar(final Activity activity, final String avatarUrl) {
        final JSONObject paramJsonObj = new JSONObject();

        try {
            paramJsonObj.put("uid", userId);
            paramJsonObj.put("avatar_url", avatarUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpTransport.postPacket("/whmp/user.setAvatar"
                , paramJsonObj.toString()
                , new ResponseCallback() {
                    @Override
                    public void onResult(final JSONObject json, final int errorCode, final String errorMessage) {
                        if(errorCode == 0) {
                            SessionManager.getInstance().getCurrentUser().avatarUrl = avatarUrl;

                            // Asks for fresh basic info for this uid, so data held elsewhere picks
                            // up the new avatar as well.
                            ApiRequests.sendRequest(ApiRequests.USER_BASIC_INFO, userId);

                            try {
                                // The broadcast carries the same uid and avatar_url pair that was
                                // sent to the server.
                                MessageDispatcher.getInstance().post(
                                        MessageEvent.MessageType.USER_AVATAR_UPDATED, JsonConverter.toWritableMap(paramJsonObj));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onComplete(avatarUrl, 0, null);
                                    }
                                }
                            });
                        } else {
                            // An empty or null server message shows no toast, but the listener is
                            // still called.
                            if (errorMessage != null && errorMessage.length() > 0) {
                                ToastHelper.showToast(errorMessage);
                            }
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onComplete(null, errorCode, errorMessage);
                                    }
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Missing external storage only shows a toast, and the camera is still started. The longer
     * screen side bounds both dimensions; for example, a 1080x1920 screen gives 1920 as maxWidth
     * and maxHeight. A size of 0 leaves the bounds unset.
     */
    private void openCamera(Activity activity) {
        if (!StorageUtils.isExternalStorageAvailable()) {
            ToastHelper.showToast(activity.getString(R.string.lilithchat_sdk_sdcard_not_installed));
        }

        if (pendingImagePath == null) {
            pendingImagePath = StorageUtils.createPhotoOutputPath(activity);
        }

        CameraApi.CameraRequest cameraRequest = new CameraApi.CameraRequest();
        // JPEG-style quality on a 0 to 100 scale, passed to the camera component as is.
        cameraRequest.quality = 80;
        cameraRequest.outputPath = pendingImagePath;

        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        int imageSize = Math.max(screenSize.x, screenSize.y);
        if (imageSize > 0) {
            cameraRequest.maxWidth = imageSize;
            cameraRequest.maxHeight = imageSize;
        }
        if (components != null) {
            // The capture is tagged 2004, and a finished photo returns through onPictureTaken.
            components.getComponent(CameraApi.API).startCamera(2004, cameraRequest, CommonUtil.isHuaweiModel());
        }
    }
    /**
     * Accepts only results whose extra is this uploader's activity. The payload is read as an
     * array of requestCode, resultCode and Intent, then handled on the main looper whatever thread
     * the dispatcher used.
     */
    @Override
    public void onReceiveMessage(MessageEvent event) {
        if (getActivity() == event.extra && event.type == MessageEvent.MessageType.ACTIVITY_RESULT_CALLBACK) {
            Object[] objects = (Object[])event.payload;
            final int requestCode = (int)objects[0];
            final int resultCode = (int)objects[1];
            final Intent data = (Intent)objects[2];
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleActivityResult(requestCode, resultCode, data);
                }
            });
        }
    }

    /**
     * Takes and clears pendingImagePath and ignores the request argument. Without a pending path
     * nothing happens. A missing file shows a toast, and an existing one is sent to the cropper
     * under 2007.
     */
    @Override
    public void onPictureTaken(CameraApi.CameraRequest request) {
        if (getActivity() == null) {
            return;
        }
        String path = null;
        if (pendingImagePath != null) {
            path = pendingImagePath;
            pendingImagePath = null;
        }

        if (path != null) {
            Logger.info("selected image: %s", path);
            final File imageFile = new File(path);
            if (!imageFile.exists()) {
                ToastHelper.showToast(SdkStrings.getString(R.string.lilithchat_sdk_failed_to_send_message_file_not_existing));
                return;
            }
            // The crop result comes back through onReceiveMessage into the 2007 branch, which then
            // uploads.
            ImageCropperActivity.startCrop(getActivity(), 2007, path);
        }
    }

    @Override
    public void onCameraOpened(CameraApi.CameraConfigs config) {
        // Records the configuration the camera opened with, under an avatar-specific log type.
        ErrorLogger.broadcastLog("llc_log_type_info_avatar_open_camera", config.toString());
    }

    @Override
    public void onCameraClosed() {
        ErrorLogger.logInfo("llc_log_type_info_avatar_close_camera");
    }

    @Override
    public void onPictureTakeFail(int errorCode, CameraApi.CameraRequest request) {
    }

    @Override
    public void onCameraError(String error) {
        // Camera errors are only logged here, and the listener is not called.
        ErrorLogger.broadcastLog("llc_log_type_info_avatar_camera_error", error);
    }
}
