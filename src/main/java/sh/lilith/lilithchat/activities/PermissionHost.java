/*
 * Defines the callbacks an activity implements to take part in permission requests, plus a helper
 * that drives those requests. PermissionRequester records the request code and the permission
 * list, checks each permission, and then does one of three things: it reports an immediate grant
 * to host.onRequestPermissionsResult, asks the platform directly, or first shows a dialog whose
 * text comes from host.onShowRationalDialog. openAppSettings sends the user to the system settings
 * page, and the permissions are re-checked when the user returns. Results arrive as
 * MessageDispatcher events, so registerCallbacks must run before a request. Events tagged with the
 * host's activity are unpacked and answered on the main thread.
 */
package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.events.MessageEvent.MessageType;

/**
 * The activity that owns a PermissionRequester implements this; the requester reports every
 * outcome through the five-argument callback and asks it for dialog text and for the activity to
 * check against.
 */
public interface PermissionHost {
    /**
     * 请求权限返回回调
     *
     * @param requestCode     请求码
     * @param permissions     权限值String[]
     * @param grantResults    授权值int[]
     * @param isDeniedNoRationale 是否已拒绝且不再询问
     * @param isRuntimePermission 是否是android6.0权限组
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults, boolean isDeniedNoRationale, boolean isRuntimePermission);

    /**
     * 权限拒绝时显示的文字
     *
     * @param requestCode       请求码
     * @param deniedPermissions 权限拒绝组
     * @return 权限拒绝时显示的文字
     */
    public String onShowRationalDialog(int requestCode, String[] deniedPermissions);

    /**
     * 宿主的activity
     *
     * @return Activity
     */
    public Activity getOwnerActivity();

    /**
     * Tracks one request at a time: each call to requestPermissionsWithRationale overwrites
     * requestCode and pendingPermissions, so a later call replaces what a return from the settings
     * page will re-check.
     */
    public static class PermissionRequester implements EventListener {
        private PermissionHost host;
        private int requestCode;
        /**
         * True after the branch that handles permissions with no rationale flag, false after the
         * other branch.
         */
        private boolean rationaleShown;
        /**
         * -1 until openAppSettings runs; handleActivityResult reacts only to results that carry
         * this code.
         */
        private int settingsRequestCode;
        /**
         * Permissions of the latest request, kept so that a return from the settings page can
         * re-check them one by one.
         */
        private String[] pendingPermissions;

        public PermissionRequester(PermissionHost host) {
            this.host = host;
            rationaleShown = false;
            settingsRequestCode = -1;
            pendingPermissions = null;
        }

        /**
         * Subscribes to both permission results and activity results on the shared dispatcher; a
         * request made before this call gets no answer back.
         */
        public void registerCallbacks() {
            MessageDispatcher.getInstance().addListener(MessageType.REQUEST_PERMISSION_CALLBACK, this);
            MessageDispatcher.getInstance().addListener(MessageType.ACTIVITY_RESULT_CALLBACK, this);
        }

        /**
         * Removes this listener from every message type at once.
         */
        public void unregisterCallbacks() {
            MessageDispatcher.getInstance().removeListenerFromAll(this);
        }

        /**
         * 请求权限
         *
         * @param requestCode   请求码
         * @param permissions   权限String[]组
         * @return 是否请求成功
         */
        public boolean requestPermissions(int requestCode, String[] permissions) {
            // Defaults to showing the explanatory dialog before asking for permissions that have
            // no rationale flag.
            return requestPermissionsWithRationale(requestCode, permissions, true);
        }

        /**
         * Returns false only for a null or empty array or, on Android 6.0+, a null owner activity;
         * every other path returns true, and the outcome arrives later through the host. Example
         * on API 23+: for {CAMERA} already granted, neither set fills, so {GRANTED} is posted with
         * isDeniedNoRationale true and isRuntimePermission false.
         */
        public boolean requestPermissionsWithRationale(final int requestCode, final String[] permissions, final boolean showRationale) {
            // Stored before validation, so even a rejected call replaces the previous request code
            // and permission list.
            this.requestCode = requestCode;
            this.pendingPermissions = permissions;
            if (permissions == null || permissions.length == 0) {
                return false;
            }
            // Before Android 6.0 permissions are granted at install time, so every entry is
            // reported as granted without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final int[] grants = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    grants[i] = PackageManager.PERMISSION_GRANTED;
                }
                // Posted rather than called inline, so the host sees the result on the main thread
                // after this method has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        host.onRequestPermissionsResult(requestCode, permissions, grants, true, false);
                    }
                });
            } else {
                final Activity activity = host.getOwnerActivity();
                if (activity == null) {
                    return false;
                }

                Set<String> rationalePermissions = new HashSet<>();
                Set<String> deniedPermissions = new HashSet<>();

                for (String permission : permissions) {
                    // Empty names and already granted permissions are skipped; each denied one
                    // lands in exactly one of the two sets.
                    if (!TextUtils.isEmpty(permission) && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                        // True after an earlier denial without "don't ask again"; false both for a
                        // first request and for a permanent denial, so those two cases share
                        // deniedPermissions.
                        if (activity.shouldShowRequestPermissionRationale(permission)) {
                            rationalePermissions.add(permission);
                        } else {
                            deniedPermissions.add(permission);
                        }
                    }
                }

                // When deniedPermissions has entries, only they are requested;
                // rationalePermissions is not requested in this call.
                if (!deniedPermissions.isEmpty()) {
                    // Fetched on the calling thread before the dialog is built on the main thread;
                    // it may be null when the host has no text for this code.
                    final String message = host.onShowRationalDialog(requestCode, deniedPermissions.toArray(new String[0]));
                    // Final alias so that the anonymous Runnable can capture the set.
                    final Set<String> denied = deniedPermissions;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (showRationale) {
                                // Neither back nor an outside touch closes it, so the user must
                                // pick a button; OK asks the system, while Cancel only closes it
                                // and the host hears nothing.
                                AlertDialog dialog = new AlertDialog.Builder(activity)
                                        .setCancelable(false)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                activity.requestPermissions(denied.toArray(new String[0]), requestCode);
                                            }
                                        })
                                        .setNegativeButton(R.string.lilithchat_sdk_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            } else {
                                activity.requestPermissions(denied.toArray(new String[0]), requestCode);
                            }
                        }
                    });
                    rationaleShown = true;
                } else {
                    rationaleShown = false;
                    if (!rationalePermissions.isEmpty()) {
                        // Only the rationale-flagged permissions are requested; the answer reaches
                        // the host only through onReceiveMessage.
                        activity.requestPermissions(rationalePermissions.toArray(new String[0]), requestCode);
                    } else {
                        // Nothing is denied, so every requested entry, including any empty name
                        // skipped above, is reported as granted.
                        final int[] grants = new int[permissions.length];
                        for (int i = 0; i < permissions.length; i++) {
                            grants[i] = PackageManager.PERMISSION_GRANTED;
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                host.onRequestPermissionsResult(requestCode, permissions, grants, true, false);
                            }
                        });
                    }
                }
            }
            return true;
        }

        /**
         * 跳转到应用权限设置页面
         *
         * @param requestCode 请求码
         */
        public void openAppSettings(int requestCode) {
            // Remembered so that handleActivityResult recognises the return from the settings
            // screen; the same code is passed to startActivityForResult.
            settingsRequestCode = requestCode;
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package:<name> URI opens this app's details page; it needs a non-null owner
            // activity.
            intent.setData(Uri.fromParts("package", host.getOwnerActivity().getPackageName(), null));
            host.getOwnerActivity().startActivityForResult(intent, requestCode);
        }

        /**
         * Runs on the main thread for activity results of the owning activity. The saved
         * permissions are re-checked with checkSelfPermission, because the intent carries no grant
         * data. They are reported with the request code of the last permission request, not the
         * settings code, and with both flags false.
         */
        private void handleActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == settingsRequestCode) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // sdk版本小于23不作处理
                    return;
                }

                Activity activity = host.getOwnerActivity();
                // Nothing is reported when no request was recorded or the last one was empty.
                if (pendingPermissions != null && pendingPermissions.length > 0) {
                    int[] grantResults = new int[pendingPermissions.length];
                    for (int i = 0; i < pendingPermissions.length; i++) {
                        grantResults[i] = activity.checkSelfPermission(pendingPermissions[i]);
                    }
                    host.onRequestPermissionsResult(this.requestCode, pendingPermissions, grantResults, false, false);
                }
            }
        }

        @Override
        public void onReceiveMessage(MessageEvent event) {
            // Identity comparison: the dispatcher is shared, so events raised for other activities
            // are ignored.
            if (event.extra == host.getOwnerActivity()) {
                if (event.type == MessageType.REQUEST_PERMISSION_CALLBACK) {
                    // Payload layout: [Integer requestCode, String[] permissions, int[]
                    // grantResults]; any other layout fails with ClassCastException here.
                    Object[] payload = (Object[]) event.payload;
                    final int requestCode = (Integer) payload[0];
                    final String[] permissions = (String[]) payload[1];
                    final int[] grantResults = (int[]) payload[2];

                    boolean noRationaleResult;
                    // Example: for {CAMERA, STORAGE}, where CAMERA still shows a rationale and
                    // STORAGE does not, the flag becomes false after CAMERA and then true on
                    // STORAGE. An empty array leaves it true.
                    if (Build.VERSION.SDK_INT >= 23) {
                        Activity activity = host.getOwnerActivity();
                        // true as soon as one permission no longer shows a rationale
                        boolean noRationale = true;
                        for (String p : permissions) {
                            if (!activity.shouldShowRequestPermissionRationale(p)) {
                                noRationale = true;
                                break;
                            }
                            noRationale = false;
                        }
                        noRationaleResult = noRationale;
                    } else {
                        // Below API 23 there is no rationale state, so the result counts as final.
                        noRationaleResult = true;
                    }
                    final boolean noRationaleFinal = noRationaleResult;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            host.onRequestPermissionsResult(requestCode, permissions, grantResults, noRationaleFinal, true);
                        }
                    });
                } else if (event.type == MessageType.ACTIVITY_RESULT_CALLBACK) {
                    // Payload layout: [Integer requestCode, Integer resultCode, Intent data]; the
                    // actual handling is posted to the main thread.
                    Object[] payload = (Object[]) event.payload;
                    final int requestCode = (Integer) payload[0];
                    final int resultCode = (Integer) payload[1];
                    final Intent data = (Intent) payload[2];

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handleActivityResult(requestCode, resultCode, data);
                        }
                    });
                }
            }
        }
    }
}
