/*
 * Lets the user pick an image from the album or take one with the camera, uploads it through
 * AvatarService, and reports a single outcome to a CustomImageUploaderListener.
 * requestAlbumPermission and requestCameraPermission record the signed-in user's id and ask for a
 * permission, and a grant opens ImagePickerActivity or the camera component. Picker results arrive
 * as ACTIVITY_RESULT_CALLBACK messages from MessageDispatcher and are replayed on the main thread
 * into onActivityResult, while camera results come through the CameraComponentListener2 callbacks.
 * Both paths end in processImage, which may resize, uploads on a worker thread and then runs a
 * check in uploadImage. The constructor registers with the permission helper and the dispatcher,
 * and destroy undoes both.
 */
package sh.lilith.lilithchat.common.upload;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.List;

import sh.lilith.component.base.Components;
import sh.lilith.component.camera.CameraApi;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.activities.PermissionHost;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.task.Continuation;
import sh.lilith.lilithchat.lib.task.Task2;
import sh.lilith.lilithchat.lib.task.TaskBody;
import sh.lilith.lilithchat.lib.task.TaskEmitter;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.upload.AvatarService;
import sh.lilith.lilithchat.lib.upload.AvatarUploadCallback;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.BitmapUtils2;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.lib.util.PicUploadUtil;
import sh.lilith.lilithchat.lib.util.StorageUtils;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.sdk.SdkStrings;

public class CustomImageUploader implements CameraApi.CameraComponentListener2,
        PermissionHost, EventListener{
    /**
     * Held weakly, so several callbacks re-read getActivity and return early, or report failure,
     * once the activity is gone.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Stays -1 until a request method finds a signed-in user with a positive uid; processImage
     * builds the upload path from it.
     */
    private long userId = -1L;

    private Components components;
    private PermissionHost.PermissionRequester permissionHelper;
    private int maxImageSize;
    private CustomImageUploaderListener listener;

    public CustomImageUploader(Activity activity, int maxImageSize, CustomImageUploaderListener listener) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.listener = listener;

        // Clamps the limit to 1..1920: 4000 becomes 1920, 800 stays 800, and 0 or a negative value
        // becomes 1920.
        if (maxImageSize > 0) {
            this.maxImageSize = Math.min(maxImageSize, 1920);
        }else {
            this.maxImageSize = 1920;
        }

        // Created with this as host, so permission results come back through onShowRationalDialog
        // and onRequestPermissionsResult; registerCallbacks here is paired with
        // unregisterCallbacks in destroy.
        permissionHelper = new PermissionHost.PermissionRequester(this);
        permissionHelper.registerCallbacks();

        // Subscribes only to activity-result messages; onReceiveMessage narrows them further to
        // those tagged with this uploader's activity.
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.ACTIVITY_RESULT_CALLBACK, this);

        // Reads the activity's intent extras, so the activity passed in must be non-null.
        createComponents(activity);
    }

    /**
     * After this the uploader gets no more permission or activity-result callbacks; the camera
     * component gets the destroy event with whatever activity is still referenced, possibly null.
     */
    public void destroy(){
        permissionHelper.unregisterCallbacks();
        MessageDispatcher.getInstance().removeListenerFromAll(this);

        if(components != null){
            components.onActivityDestroy(getActivity());
        }
    }

    private Activity getActivity(){
        if(activityRef == null) return null;
        return activityRef.get();
    }

    /**
     * The component set holds only the camera API, with this as its listener, and is sent the
     * activity's create event with its intent extras, so the camera can later call onPictureTaken,
     * onPictureTakeFail and the other camera callbacks here.
     */
    private void createComponents(Activity activity){
        Components.Builder builder = new Components.Builder(activity)
                .withComponent(CameraApi.API, this);

        Components components = builder.build();
        components.onActivityCreate(activity, activity.getIntent().getExtras());

        this.components = components;
    }

    /**
     * With no signed-in user or a uid that is not positive, nothing happens: no prompt is shown
     * and the listener is not called.
     */
    public void requestCameraPermission(){
        UserInfo2 currentUserProfile = SessionManager.getInstance().getCurrentUser();
        if(currentUserProfile != null && currentUserProfile.uid > 0) {
            userId = currentUserProfile.uid;
            // 5002: camera permission request
            permissionHelper.requestPermissions(5002,
                    new String[]{"android.permission.CAMERA"});
        }
    }

    /**
     * Same guard as requestCameraPermission; userId must be set here because processImage reads it
     * after the picker returns.
     */
    public void requestAlbumPermission(){
        UserInfo2 currentUserProfile = SessionManager.getInstance().getCurrentUser();
        if(currentUserProfile != null && currentUserProfile.uid > 0) {
            userId = currentUserProfile.uid;
            // 5001: album permission request
            permissionHelper.requestPermissions(5001,
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
        }
    }

    /**
     * Handles the picker's 5003 result itself, then passes results on to the camera component; a
     * 5003 result that hits an early return is not passed on.
     */
    private void onActivityResult(int requestCode, int resultCode, Intent data){
        Activity activity = getActivity();
        // 5003: image picked from the album
        if (requestCode == 5003) {
            if (activity == null) {
                if(listener != null) listener.onComplete(null, false, false);
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                // Only the first path is used, matching the limit of 1 that
                // onRequestPermissionsResult passes to ImagePickerActivity.start.
                List<String> images = data.getStringArrayListExtra("result_selected_images");
                String selectedImage = null;
                if (images.size() > 0) {
                    selectedImage = images.get(0);
                }

                if (selectedImage != null) {
                    Logger.info("selected image: %s", selectedImage);
                    File file = new File(selectedImage);
                    if (!file.exists()) {
                        if(listener != null) listener.onComplete(null, false, false);
                        return;
                    }

                    processImage(activity, file);
                }
            }else {
                // Any result code other than RESULT_OK counts as a cancellation, so the listener
                // gets cancelled = true.
                if(listener != null) listener.onComplete(null, true, false);
                return;
            }

        }

        // Lets the camera component see results for its own request codes, such as the 5004 used
        // in launchCamera.
        if (components != null) components.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public Activity getOwnerActivity() {
        return getActivity();
    }

    /**
     * Also used by onRequestPermissionsResult as the message for its dialog and snackbar; returns
     * null for an unknown code or when the activity is gone.
     */
    @Override
    public String onShowRationalDialog(int requestCode, String[] permissions) {
        Activity activity = getActivity();
        if (activity == null) return null;
        switch (requestCode) {
            case 5001:
                return activity.getString(R.string.lilithchat_sdk_extension_menu_album_permission_explain);
            case 5002:
                return activity.getString(R.string.lilithchat_sdk_extension_menu_camera_permission_explain);
        }
        return null;
    }

    /**
     * A grant opens the picker or the camera. A denial takes one of three paths: no rationale and
     * permanently denied shows a dialog offering to ask again; no rationale and not permanently
     * denied shows nothing; rationale wanted shows a snackbar linking to app settings. An empty
     * grantResults array does nothing, and a denial never calls the listener.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults, boolean shouldShowRequestPermissionRationale,
                                           boolean permanentlyDenied) {
        Activity activity = getActivity();
        if (activity == null) return;
        switch (requestCode) {
            case 5001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user is trying to select a picture from the album.
                    ImagePickerActivity.start(activity, 5003, ImagePickerActivity.PickerMode.IMAGE_PICKER, 1);
                }else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    String explain = onShowRationalDialog(requestCode, null);

                    // The return below skips the snackbar in both sub-cases, so the snackbar
                    // appears only when the system says a rationale should be shown.
                    if (!shouldShowRequestPermissionRationale) {
                        if (permanentlyDenied) {
                            AlertDialog dialog = new AlertDialog.Builder(getOwnerActivity())
                                    .setCancelable(false)
                                    .setMessage(explain)
                                    .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Asks again only on API 23 and above, where runtime
                                            // permission requests exist; on older versions the
                                            // button just closes the dialog.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                permissionHelper.requestPermissionsWithRationale(5001,
                                                        new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, false);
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

                            // With setCancelable(false) as well, the dialog closes only through
                            // its two buttons.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                        return;
                    }

                    // The settings action here uses code 5005, while the camera branch uses 5006.
                    Snackbar snackbar = CommonUtil.showSnackbar(activity,
                            explain).setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            permissionHelper.openAppSettings(5005);
                        }
                    }).setActionTextColor(activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));

                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                    snackbar.show();
                }
            }
            break;
            // Mirrors the album branch, using the CAMERA permission, code 5002 and settings code
            // 5006; a grant goes to launchCamera instead of the picker.
            case 5002: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user is trying to take a picture with the camera.
                    launchCamera(activity);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    String explain = onShowRationalDialog(requestCode, null);
                    if (!shouldShowRequestPermissionRationale) {
                        if (permanentlyDenied) {
                            AlertDialog dialog = new AlertDialog.Builder(getOwnerActivity())
                                    .setCancelable(false)
                                    .setMessage(explain)
                                    .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                permissionHelper.requestPermissionsWithRationale(5002,
                                                        new String[]{"android.permission.CAMERA"}, false);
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
                        }

                        return;
                    }

                    Snackbar snackbar = CommonUtil.showSnackbar(activity,
                            explain).setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            permissionHelper.openAppSettings(5006);
                        }
                    }).setActionTextColor(activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));

                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                    snackbar.show();
                }
            }
            break;
        }
    }

    /**
     * Uploads the image to the avatar service, resizing it first when either side exceeds maxSize.
     * Every failure path reports onComplete(null, false, false), so the listener always hears back
     * once processing starts.
     */
    private void processImage(Activity activity, File imageFile) {
        ImageSize imageSize = BitmapUtils2.getImageSize(imageFile.getAbsolutePath());
        // The constructor already caps maxImageSize at 1920, so this equals maxImageSize.
        int maxSize = Math.min(maxImageSize, 1920);
        File uploadImageFile = imageFile;
        // Resizes only when a side is strictly larger: with maxSize 1920, 4000x3000 is resized but
        // 1920x1080 is not. The scaled size replaces imageSize so the upload path describes the
        // file actually sent.
        if (imageSize != null && (imageSize.width > maxSize || imageSize.height > maxSize)) {
            // need resize
            imageSize = BitmapUtils2.computeScaledSize(imageSize, maxSize);
            // The resized image is written to this fresh path, and that file is uploaded instead
            // of the original.
            String dir = StorageUtils.createPhotoOutputPath(LilithChatInternal.getContext());
            if (!BitmapUtils2.resizeImageFile(imageFile.getAbsolutePath(), dir, maxSize)) {
                Logger.error("resize image failed");
                if(listener != null) listener.onComplete(null, false, false);
                return;
            }else{
                uploadImageFile = new File(dir);
            }
        }

        // Null means the size could not be read; the resize block is skipped in that case, so the
        // failure is reported here.
        if(imageSize == null) {
            if(listener != null) listener.onComplete(null, false, false);
            return;
        }

        // The same verifyId is later turned into the public URL by resolveUrl, so upload and
        // lookup must use this one value.
        String  verifyId =  AvatarService.buildUploadPath(userId, imageSize);
        final File finalUploadImageFile = uploadImageFile;
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                AvatarService.upload(verifyId, finalUploadImageFile, new AvatarUploadCallback() {
                    @Override
                    public void onUploadFinished(boolean success) {

                        if (!success) {
                            // On failure only a resized copy with the .imgcap suffix is removed;
                            // the picked or captured original is kept.
                            if (finalUploadImageFile != imageFile && finalUploadImageFile.getPath().endsWith(".imgcap")) {
                                finalUploadImageFile.delete();
                            }
                            ToastHelper.showToast(activity.getString(R.string.lilithchat_sdk_network_error));
                            if(listener != null) listener.onComplete(null, false, false);
                        }else {
                            String imgUrl = AvatarService.resolveUrl(verifyId);
                            String md5 = null;
                            try {
                                // Hashes the file that was uploaded, the resized copy when there
                                // was one; if it is missing, md5 stays null and the check still
                                // runs.
                                md5 = CommonUtil.getFileMd5(finalUploadImageFile);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            uploadImage(imgUrl, md5);

                            // Deleting comes after the hash, so the file is still there when
                            // getFileMd5 reads it; either file is deleted only when its path ends
                            // in .imgcap.
                            if (imageFile.getPath().endsWith(".imgcap")) {
                                imageFile.delete();
                            }

                            if (finalUploadImageFile.getPath().endsWith(".imgcap")) {
                                finalUploadImageFile.delete();
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * The camera's output path. It is kept across launches until onPictureTaken consumes it and
     * resets it to null, so the next launch asks for a fresh path.
     */
    private String outputPath;
    private void launchCamera(Activity activity) {
        if(!StorageUtils.isExternalStorageAvailable()){
            ToastHelper.showToast(activity.getString(R.string.lilithchat_sdk_sdcard_not_installed));
        }

        if (outputPath == null) {
            outputPath = StorageUtils.createPhotoOutputPath(activity);
        }
        CameraApi.CameraRequest cameraRequest = new CameraApi.CameraRequest();
        cameraRequest.quality = 80;
        cameraRequest.outputPath = outputPath;
        // Caps the camera output at the display's longest side in both directions, for example
        // 2340 for a 1080x2340 screen; processImage may still shrink the result to maxImageSize.
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        int max = Math.max(size.x, size.y);
        // If the display size reads as zero, the request's own width and height limits are left as
        // they are.
        if (max > 0) {
            cameraRequest.maxWidth = max;
            cameraRequest.maxHeight = max;
        }
        // 5004: picture taken with the camera
        if (components != null) components.getComponent(CameraApi.API)
                .startCamera(5004,
                        cameraRequest, CommonUtil.isHuaweiModel());
    }

    @Override
    public void onReceiveMessage(MessageEvent event) {
        // Compares the activity by identity with event.extra, so results meant for other
        // activities are ignored.
        if (getActivity() == event.extra && event.type == MessageEvent.MessageType.ACTIVITY_RESULT_CALLBACK) {
            // The payload is an array of requestCode, resultCode and the result Intent, in that
            // order.
            Object[] objects = (Object[]) event.payload;
            final int requestCode = (Integer) objects[0];
            final int resultCode = (Integer) objects[1];
            final Intent data = (Intent) objects[2];

            // Posted to the main looper so onActivityResult, with its toasts and picker handling,
            // runs on the UI thread whatever thread sent the message.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    CustomImageUploader.this.onActivityResult(requestCode, resultCode, data);
                }
            });

        }
    }

    @Override
    public void onPictureTaken(CameraApi.CameraRequest request) {
        Activity activity = getActivity();
        if (activity == null) return;
        String selectedImage = null;
        if (outputPath != null) {
            selectedImage = outputPath;
            outputPath = null;
        }

        if (selectedImage != null) {
            Logger.info("selected image: %s", selectedImage);
            File file = new File(selectedImage);
            if (!file.exists()) {
                ToastHelper.showToast(SdkStrings.getString(R.string.lilithchat_sdk_failed_to_send_message_file_not_existing));
                return;
            }

            processImage(activity, file);
        }
    }

    @Override
    public void onCameraOpened(CameraApi.CameraConfigs appliedConfigs) {
        ErrorLogger.broadcastLog("llc_log_type_info_avatar_open_camera", appliedConfigs.toString());
    }

    /**
     * Closing the camera says nothing about a picture: onPictureTaken or onPictureTakeFail follows.
     */
    @Override
    public void onCameraClosed() {
        ErrorLogger.logInfo("llc_log_type_info_avatar_close_camera");
    }

    /**
     * A camera error counts as a failure, not a cancellation, so the listener gets (null, false,
     * false).
     */
    @Override
    public void onCameraError(String message) {
        if(listener != null) listener.onComplete(null, false, false);
        ErrorLogger.broadcastLog("llc_log_type_info_avatar_camera_error", message);
    }

    @Override
    public void onPictureTakeFail(int ret, CameraApi.CameraRequest request) {
        // No picture came back from the camera: the user backed out.
        if(listener != null) listener.onComplete(null, true, false);
    }

    /**
     * Runs a single check task through whenAll, so input[0] in the continuation is that check's
     * result. A true result means the listener gets (null, false, true), with no URL and rejected
     * set. A false result means the listener gets (imgUrl, false, false).
     */
    private void uploadImage(final String imgUrl, final String md5) {
        Task2.all(new Object[]{
                Task2.create(new TaskBody<Boolean>() {
                    @Override
                    public void run(final TaskEmitter<Boolean> emitter) {
                        PicUploadUtil.checkUploadedPic(imgUrl, md5, new PicUploadUtil.UploadCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // Passes the check callback's flag through unchanged as the task
                                // result.
                                if (success) {
                                    emitter.emit(true);
                                } else {
                                    emitter.emit(false);
                                }
                            }
                        });
                    }
                })
        }).then(new Continuation<Object[]>() {
            @Override
            public Object[] apply(Object[] input) {
                Boolean uploaded = (Boolean) input[0];
                // Without a listener the check still runs, but its result is dropped.
                if(listener != null) {
                    if(uploaded) {
                        listener.onComplete(null, false, true);
                    }else {
                        listener.onComplete(imgUrl, false, false);
                    }
                }

                return null;
            }
        });
    }

    /**
     * uploadedUrl is set only when the upload succeeded and the image passed the check. cancelled
     * means the user backed out of the picker or camera; rejected means the check refused the
     * image. With neither, a null url means the upload failed.
     */
    public interface CustomImageUploaderListener{
        void onComplete(String uploadedUrl, boolean cancelled, boolean rejected);
    }
}
