/*
 * Hosts the chat SDK screen. It finishes at once when no user is logged in; otherwise it installs
 * an empty placeholder view and passes lifecycle, back, menu, result and permission calls to the
 * SDK, and to a ReactInstanceManager when one is set. Camera and album requests arrive as
 * dispatcher messages and go through PermissionRequester with codes 1002 and 1001. On grant, the
 * camera opens with result code 2 or the image picker with result code 1. Each returned image path
 * is posted on its own as a SEND_IMAGE_DATA message, and the activity serves as its own
 * PermissionHost.
 */
package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.events.MessageEvent.MessageType;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.lib.util.StorageUtils;
import sh.lilith.lilithchat.open.LilithChat;
import sh.lilith.lilithchat.providers.SDKFileProvider;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.react.common.OrientationManager;
import sh.lilith.lilithchat.react.common.VoiceRecordManager;
import sh.lilith.lilithchat.sdk.EnvConfigManager;
import sh.lilith.lilithchat.sdk.NativeNotifier;

/**
 * RN的ReactActivity实现类
 */

public class RootActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler, PermissionHost, EventListener {
    /**
     * Every use is null-checked; while it is null, back presses use the default handling and the
     * menu key falls through to the superclass.
     */
    private ReactInstanceManager reactInstanceManager;
    /**
     * Stays null when onCreate returns early for a logged-out user.
     */
    private PermissionHost.PermissionRequester permissionRequester;
    private static final String takePhotoOutputKey = RootActivity.class.getName() + "_take_photo_ouput_path";
    /**
     * Output file of the camera capture in progress; openCamera creates it lazily and reuses it on
     * retries, and a successful camera result clears it after passing it on.
     */
    private String takePhotoPath;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A logged-out user never gets the UI: the activity finishes before any listener or SDK
        // setup, yet onDestroy still runs its cleanup.
        if (!EnvConfigManager.getInstance().isUserLoggedIn()) {
            finish();
            return;
        }

        // Full-screen placeholder so that the window has content; nothing else is attached to it
        // here.
        View dummyView = new View(this);
        setContentView(dummyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Listens on the shared dispatcher for permission and activity-result events tagged with
        // this activity.
        permissionRequester = new PermissionHost.PermissionRequester(this);
        permissionRequester.registerCallbacks();

        LilithChat.init(this);
        LilithChat.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Notifications fire only when the activity is going away for good, not on an ordinary
        // pause.
        if (isFinishing()) {
            // 列表消息通知一次
            NativeNotifier.sendEmptyType4();
            ChatMessageBroker.getInstance().showUnreadNotification();
        }

        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (reactInstanceManager != null) {
            reactInstanceManager.onHostResume(this, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LilithChatInternal.setFlag(false);
        VoiceRecordManager.getInstance().quitActionQueue();
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostDestroy();
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // React Native calls this when JS does not consume a back press; it goes straight to the
        // platform behaviour and skips the routing in onBackPressed.
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other orientation values, such as undefined, leave the manager unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            OrientationManager.getInstance().setPortraitOrientation();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            OrientationManager.getInstance().setLandscapeOrientation();
        }
    }

    @Override
    public void onBackPressed() {
        if (reactInstanceManager != null) {
            reactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the React Native developer menu, and it consumes the event only while
        // a manager exists.
        if (keyCode == KeyEvent.KEYCODE_MENU && reactInstanceManager != null) {
            reactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chat SDK turns every result into an ACTIVITY_RESULT_CALLBACK event for its waiters.
        LilithChat.onActivityResult(requestCode, resultCode, data);
        List<String> images = null;
        // Code 2 is the camera launch in openCamera.
        if (requestCode == 2) {
            if (resultCode != RESULT_OK) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                return;
            }
            // Cleared after use so that the next openCamera creates a fresh output path.
            if (takePhotoPath != null) {
                images = new ArrayList<>();
                images.add(takePhotoPath);
                takePhotoPath = null;
            }
        } else if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                return;
            }
            // Code 1 is the image picker opened after the album permission is granted; a null list
            // posts nothing.
            images = data.getStringArrayListExtra("result_selected_images");
        }

        if (images != null && images.size() > 0) {
            for (String img : images) {
                WritableMap imageDataEvent = ReactMapFactory.createMap();
                // createMap may return null, and such entries are skipped.
                if (imageDataEvent != null) {
                    imageDataEvent.putString("path", img);
                    MessageDispatcher.getInstance().post(MessageType.SEND_IMAGE_DATA, imageDataEvent);
                }
            }
        }

        // Restores sensor rotation after openCamera locked the orientation. It runs for every
        // result code except the early return on a non-OK picker result; a non-OK camera result
        // restores it before returning.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onReceiveMessage(MessageEvent event) {
        if (event.type == MessageType.RN_OPEN_CAMERA) {
            // 1002 and 1001 are matched again in onShowRationalDialog and in the five-argument
            // onRequestPermissionsResult.
            permissionRequester.requestPermissions(1002, new String[]{"android.permission.CAMERA"});
        } else if (event.type == MessageType.RN_OPEN_IMAGE_PICKER) {
            permissionRequester.requestPermissions(1001, new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
        } else if (event.type == MessageType.RN_CALL_CLOSE_UI) {
            LilithChatInternal.getInstance().finishAllActivities();
        }
    }

    public void openCamera() {
        // Missing external storage only shows a toast; the capture setup still continues below.
        if (!StorageUtils.isExternalStorageAvailable()) {
            ToastHelper.showToast(getString(R.string.lilithchat_sdk_sdcard_not_installed));
        }

        if (takePhotoPath == null) {
            takePhotoPath = StorageUtils.createPhotoOutputPath(this);
        }

        Uri file;
        if (Build.VERSION.SDK_INT >= 24) {
            file = SDKFileProvider.getUriForFile(this, takePhotoPath);
        } else {
            file = Uri.fromFile(new File(takePhotoPath));
        }
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, file);
        if (CommonUtil.isIntentAvailable(this, intent)) {
            // Passes the current configuration orientation as the requested orientation while the
            // camera app runs; onActivityResult sets sensor rotation back.
            setRequestedOrientation(getResources().getConfiguration().orientation);
            startActivityForResult(intent, 2);
        } else {
            ToastHelper.showToast(getString(R.string.lilithchat_sdk_not_supported_in_current_device));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Platform callback; it forwards only to the SDK and does not call the five-argument
        // overload below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LilithChat.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public String onShowRationalDialog(int requestCode, String[] deniedPermissions) {
        // Returns null for any code other than 1001 and 1002, which leaves the dialog without
        // text; the permission list is not read, so callers may pass null.
        String message = null;
        switch (requestCode) {
            case 1001:
                message = getString(R.string.lilithchat_sdk_extension_menu_album_permission_explain);
                break;
            case 1002:
                message = getString(R.string.lilithchat_sdk_extension_menu_camera_permission_explain);
                break;
            default:
                break;
        }
        return message;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults,
                                           boolean isDeniedNoRationale, boolean isRuntimePermission) {
        // Only the first grant result decides, and an empty array does nothing. For 1001 a grant
        // opens the image picker, whose result comes back under code 1; for 1002 it opens the
        // camera. A denial shows the explanation with a single OK button that only closes it.
        switch (requestCode) {
            case 1001:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 打开相册
                    ImagePickerActivity.start(this, 1, ImagePickerActivity.PickerMode.IMAGE_PICKER, 1);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // 显示权限拒绝时的推荐框
                    String explainMessage = onShowRationalDialog(requestCode, null);
                    // Neither back nor an outside touch closes it; the OK button only dismisses it
                    // and makes no new request.
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setMessage(explainMessage)
                            .setNegativeButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
                break;
            case 1002:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 打开相机
                    openCamera();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // 显示权限拒绝时的推荐框
                    String explainMessage = onShowRationalDialog(requestCode, null);
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setMessage(explainMessage)
                            .setNegativeButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Activity getOwnerActivity() {
        // The activity is its own permission host, so the requester's checks and dialogs run
        // against it.
        return this;
    }
}
