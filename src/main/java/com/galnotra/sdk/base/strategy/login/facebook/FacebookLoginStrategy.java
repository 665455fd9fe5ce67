/*
 * Facebook login and Facebook social actions for the SDK's login-strategy framework. For login,
 * validateParams merges the caller's parameters and then either queues a permission dialog or
 * starts the login directly. The LoginManager callback, registered on the shared callbackManager,
 * then calls onSuccess, onCancel or onError, and each of these ends in handlePreLoginResult. For
 * social actions, doAction stores the caller's ActionCallback and dispatches to the like, invite,
 * game-request, photo-share or link-share helpers. Each helper either shows a Facebook dialog
 * bound to callbackManager or reports failure through that callback. The static accessors at the
 * end let the helper classes in another package reach this object's private state and methods.
 */
package com.galnotra.sdk.base.strategy.login.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.internal.LikeContent;
import com.facebook.share.internal.LikeDialog;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareDialog;
import com.galnotra.sdk.R;
import com.galnotra.sdk.abroad.widget.CommonLoginButton;
import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.LifeCycleObserver;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.FacebookActivityHandler;
import com.galnotra.sdk.FacebookBusinessTokenCallback;
import com.galnotra.sdk.FacebookLoginErrorHandler;
import com.galnotra.sdk.FacebookPermissionDialog;
import com.galnotra.sdk.FacebookReadPermissionLogin;
import com.galnotra.sdk.FacebookLikeCallback;
import com.galnotra.sdk.FacebookShareCallback;
import com.galnotra.sdk.FacebookSharePhotoTask;
import com.galnotra.sdk.FacebookTokenLoginTask;
import com.galnotra.sdk.FacebookAppInviteCallback;
import com.galnotra.sdk.FacebookGameRequestCallback;
import com.galnotra.sdk.BitmapFileSaver;
import com.galnotra.sdk.ToastHelper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both a login strategy and the FacebookCallback that receives login results once
 * startFacebookLogin registers it with LoginManager.
 */
public class FacebookLoginStrategy extends BaseLoginStrategy implements FacebookCallback<LoginResult> {

    /**
     * Request code that sharePhoto passes to BitmapFileSaver.requestImage when no file path is
     * supplied.
     */
    private static final int REQUEST_CODE = 1001;
    private static final String TAG = "FacebookLoginStrategy";
    /**
     * The only read permission requested; getPermissions exposes it for the read-permission login
     * task.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile");
    /**
     * Collects caller parameters and, after a successful login, the player id and token; it is
     * passed to every handlePreLoginResult call and is never cleared here.
     */
    private final Map<String, String> loginParams = new HashMap<>();
    /**
     * Replaced on every doAction call, so only the most recent action's caller receives results.
     */
    private ActionCallback callback;
    /**
     * Stays null when the constructor receives a null activity; every dialog and the login
     * callback register on this one instance.
     */
    private CallbackManager callbackManager;
    private LifeCycleObserver sdkListener;

    protected FacebookLoginStrategy(Activity activity, LoginType loginType, PreLoginListener listener) {
        super(activity, loginType, listener);
        // With a null activity the SDK is not initialised and no lifecycle listener is registered.
        if (activity != null) {
            // Initialises the Facebook SDK with the runtime's context only once, so a second
            // strategy reuses the existing initialisation.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(SdkRuntime.getInstance().getContext());
            }
            this.callbackManager = CallbackManager.Factory.create();
            sdkListener = new FacebookActivityHandler(this, activity.getClass().getName());
            // Registers a FacebookActivityHandler for this activity's class with the runtime so it
            // can receive the runtime's events.
            SdkRuntime.getInstance().addEventListener(sdkListener, 1);
        }
    }

    @Override
    public View createLoginView(int flag) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        CommonLoginButton button = new CommonLoginButton(activity);
        button.setBackgroundResource(R.drawable.lilith_sdk_abroad_facebook_logo);
        button.setText(R.string.lilith_sdk_facebook_login_title);
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    @Override
    public void validateParams(final Map<String, String> params) {
        // Merging keeps any earlier entries, so keys from previous calls stay unless the new map
        // overwrites them.
        if (params != null) {
            loginParams.putAll(params);
        }
        boolean needLogin = true;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            LoginManager.getInstance().logOut();
            needLogin = false;
        }
        // Stops with a toast only when the Facebook app is absent and the OS is older than
        // Lollipop; either condition alone is enough to continue.
        if (!isFacebookInstalled(getActivity()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ToastHelper.makeTextRes(getActivity(), R.string.lilith_sdk_facebook_login_facebook_version_limit, Toast.LENGTH_SHORT).show();
            return;
        }
        if (needLogin) {
            // Posting to the main looper makes the dialog run on the UI thread even when
            // validateParams is called from another thread.
            new Handler(Looper.getMainLooper()).post(new FacebookPermissionDialog(this));
        } else {
            startFacebookLogin();
        }
    }

    private void startFacebookLogin() {
        // Registers this object as the login callback on callbackManager before the login task is
        // queued, so the result can reach onSuccess, onCancel or onError.
        LoginManager.getInstance().registerCallback(callbackManager, this);
        new Handler(Looper.getMainLooper()).post(new FacebookReadPermissionLogin(this));
    }

    public static List getPermissions() {
        return READ_PERMISSIONS;
    }

    /**
     * Treats the app as installed when the package manager finds application info for the Facebook
     * package, and as absent when that lookup throws NameNotFoundException.
     */
    private boolean isFacebookInstalled(Activity activity) {
        boolean installed = false;
        try {
            activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    @Override
    public void doAction(int action, Bundle bundle, ActionCallback callback) {
        // Stored before dispatch because the helpers and the Facebook callback classes report
        // through this field.
        this.callback = callback;
        switch (action) {
            case 1:
                likePage(bundle);
                return;
            case 2:
                appInvite(bundle);
                return;
            case 3:
                gameRequest(bundle);
                return;
            case 10:
                sharePhoto(bundle);
                return;
            case 11:
                shareLink(bundle);
                return;
            default:
                if (this.callback != null) {
                    this.callback.onResult(false, -1, null);
                    return;
                }
                return;
        }
    }

    @Override
    public void onActionResult(boolean success, int resultFlag, int action, Bundle data) {
        // The parent handles every action first; only action 1 gets extra handling here.
        super.onActionResult(success, resultFlag, action, data);
        // The key identifies a callback held by SdkRuntime; it is null when no data bundle
        // arrives.
        String callbackKey = data != null ? data.getString("action_callback_key") : null;
        if (action == 1) {
            if (success) {
                ((FacebookLoginManager) SdkRuntime.getInstance().getManager(4)).queryFriends(SdkRuntime.getInstance().removeCallback(callbackKey));
                return;
            }
            // On failure the stored callback is dispatched with the failure flag and an empty
            // bundle.
            SdkRuntime.getInstance().dispatchCallbackResult(callbackKey, false, resultFlag, new Bundle());
        }
    }

    private void likePage(Bundle bundle) {
        Activity activity = getActivity();
        if (activity == null) {
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
            return;
        }
        String likeUrl = null;
        if (bundle != null && bundle.containsKey("like_url")) {
            likeUrl = bundle.getString("like_url");
        }
        // Lookup order: a missing bundle, a missing key or an empty URL all end in failure at the
        // final branch.
        if (!TextUtils.isEmpty(likeUrl)) {
            // With with_browser set, the page opens in SDKBrowserActivity and success is reported
            // as soon as the activity starts, not when the user likes the page.
            if (bundle.getBoolean("with_browser", false)) {
                Intent intent = new Intent(activity, SDKBrowserActivity.class);
                intent.putExtra("extra_url", likeUrl);
                intent.putExtra("extra_orientation", 1);
                activity.startActivity(intent);
                if (callback != null) {
                    callback.onResult(true, 0, null);
                }
            } else if (LikeDialog.canShowNativeDialog() || LikeDialog.canShowWebFallback()) {
                LikeDialog dialog = new LikeDialog(activity);
                // The URL is used as the object id, with the object type set to page.
                LikeContent linkContent = new LikeContent.Builder().setObjectId(Utility.coerceValueIfNullOrEmpty(likeUrl, "")).setObjectType(LikeView.ObjectType.PAGE.toString()).build();
                // FacebookLikeCallback receives the dialog's result through the shared
                // callbackManager.
                dialog.registerCallback(callbackManager, new FacebookLikeCallback(this));
                dialog.show(linkContent);
            } else {
                ToastHelper.makeTextRes(activity, R.string.lilith_sdk_facebook_login_require_update, Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    callback.onResult(false, -1, null);
                }
            }
        } else if (callback != null) {
            callback.onResult(false, -1, null);
        }
    }

    /**
     * Builds a share dialog whose result goes to FacebookShareCallback through the shared
     * callbackManager.
     */
    private ShareDialog createShareDialog() {
        ShareDialog dialog = new ShareDialog(getActivity());
        dialog.registerCallback(callbackManager, new FacebookShareCallback(this));
        return dialog;
    }

    private void postBitmap(Bitmap bitmap) {
        // A null bitmap is reported with flag -20, the same flag onCancel uses, rather than -1.
        if (bitmap == null) {
            if (callback != null) {
                callback.onResult(false, -20, null);
            }
            return;
        }
        // The photo share is posted to the main looper so the dialog is built on the UI thread.
        new Handler(Looper.getMainLooper()).post(new FacebookSharePhotoTask(this, bitmap));
    }

    /**
     * Checks in order: an activity is present, the share dialog can show photos, then the file
     * path; only an existing regular file starts the background task.
     */
    private void sharePhoto(Bundle bundle) {
        Activity activity = getActivity();
        if (activity == null) {
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
        } else if (!ShareDialog.canShow(SharePhotoContent.class)) {
            ToastHelper.makeTextRes(activity, R.string.lilith_sdk_facebook_login_require_update, Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
        } else {
            String picturePath = bundle != null ? bundle.getString("share_file_path") : null;
            if (!TextUtils.isEmpty(picturePath)) {
                File aFile = new File(picturePath);
                if (aFile.exists() && !aFile.isDirectory()) {
                    // FacebookTokenLoginTask runs on the runtime's background executor with the
                    // file path.
                    SdkRuntime.getInstance().getThreadManager().getBackgroundExecutor().execute(new FacebookTokenLoginTask(this, picturePath));
                } else if (callback != null) {
                    // A path that does not exist or that names a directory fails with flag -1.
                    callback.onResult(false, -1, null);
                }
            } else {
                // no file given: let the user pick a picture
                BitmapFileSaver.requestImage(activity, REQUEST_CODE);
            }
        }
    }

    /**
     * Only share_url is required; preview_url, share_title and share_desc are optional, and a
     * preview that fails to parse is skipped.
     */
    private void shareLink(Bundle bundle) {
        Activity activity = getActivity();
        if (activity == null || bundle == null) {
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
            return;
        }
        String contentTitle;
        String desc;
        Uri previewUrl = null;
        Uri shareUrl = null;
        if (bundle.containsKey("share_url")) {
            try {
                // A parse exception is logged and leaves shareUrl null, which makes the call fail
                // below.
                shareUrl = Uri.parse(bundle.getString("share_url"));
            } catch (Exception e) {
                LogUtils.w(TAG, "warning:", e);
            }
        }
        if (shareUrl == null) {
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
        } else if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setContentUrl(shareUrl);
            if (bundle.containsKey("preview_url")) {
                try {
                    previewUrl = Uri.parse(bundle.getString("preview_url"));
                } catch (Exception e2) {
                    LogUtils.w(TAG, "warning:", e2);
                }
            }
            if (bundle.containsKey("share_title")) {
                contentTitle = bundle.getString("share_title");
            } else {
                contentTitle = null;
            }
            if (bundle.containsKey("share_desc")) {
                desc = bundle.getString("share_desc");
            } else {
                desc = null;
            }
            if (previewUrl != null) {
                builder.setImageUrl(previewUrl);
            }
            // Empty strings count as missing, so an empty title or description is not set on the
            // content.
            if (!TextUtils.isEmpty(contentTitle)) {
                builder.setContentTitle(contentTitle);
            }
            if (!TextUtils.isEmpty(desc)) {
                builder.setContentDescription(desc);
            }
            createShareDialog();
            ShareDialog.show(getActivity(), builder.build());
        } else {
            ToastHelper.makeTextRes(activity, R.string.lilith_sdk_facebook_login_require_update, Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
        }
    }

    /**
     * Fails when there is no activity or when the bundle lacks preview_url; the invite's app link
     * URL comes from the SDK's readable config.
     */
    private void appInvite(Bundle bundle) {
        Activity activity = getActivity();
        if (activity == null) {
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
        } else if (bundle == null || !bundle.containsKey("preview_url")) {
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
        } else if (AppInviteDialog.canShow()) {
            String appInviteUrl = SdkRuntime.getInstance().getReadableConfig().getString("lilith_sdk_facebook_app_invite_url");
            String previewImageUrl = bundle.getString("preview_url");
            // Both URLs must be non-empty, so an empty config value or an empty preview_url fails
            // before any dialog appears.
            if (TextUtils.isEmpty(appInviteUrl) || TextUtils.isEmpty(previewImageUrl)) {
                if (callback != null) {
                    callback.onResult(false, -1, null);
                }
                return;
            }
            AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appInviteUrl).setPreviewImageUrl(previewImageUrl).build();
            AppInviteDialog dialog = new AppInviteDialog(getActivity());
            // FacebookAppInviteCallback receives the invite result through the shared
            // callbackManager.
            dialog.registerCallback(callbackManager, new FacebookAppInviteCallback(this));
            dialog.show(content);
        } else {
            ToastHelper.makeTextRes(activity, R.string.lilith_sdk_facebook_login_require_update, Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
        }
    }

    private void gameRequest(Bundle bundle) {
        Activity activity = getActivity();
        if (activity == null) {
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
        } else if (bundle == null) {
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
        } else if (GameRequestDialog.canShow()) {
            // A request needs request_type_id; without it the call falls through and fails with
            // flag -1.
            if (bundle.containsKey("request_type_id")) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("req_id", bundle.getString("request_type_id"));
                    if (bundle.containsKey("request_ext")) {
                        jsonObject.put("ext", bundle.getString("request_ext"));
                    }
                    // The runtime adds its base fields to the same JSON payload sent as the
                    // request data.
                    SdkRuntime.getInstance().fillBaseJson(jsonObject);
                } catch (JSONException e) {
                    // On a JSON error the stack trace is printed and the request goes ahead with
                    // whatever fields were already set.
                    e.printStackTrace();
                }
                GameRequestContent.Builder builder = new GameRequestContent.Builder();
                builder.setData(jsonObject.toString());
                int flag = 0;
                // A missing request_target_flag leaves the flag at 0, which matches neither bit
                // and fails the call.
                if (bundle.containsKey("request_target_flag")) {
                    flag = bundle.getInt("request_target_flag");
                }
                // bit 1 targets app users, bit 2 targets non-users
                boolean allowUsers;
                boolean allowNoUsers;
                if ((flag & 1) == 1) {
                    allowUsers = true;
                } else {
                    allowUsers = false;
                }
                if ((flag & 2) == 2) {
                    allowNoUsers = true;
                } else {
                    allowNoUsers = false;
                }
                // Example: flag 3 sets both bits and clears the filter, 1 keeps app users, 2 keeps
                // non-users, and 4 matches neither bit and fails with -1.
                if (allowUsers && allowNoUsers) {
                    builder.setFilters(null);
                } else if (allowUsers) {
                    builder.setFilters(GameRequestContent.Filters.APP_USERS);
                } else if (allowNoUsers) {
                    builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
                } else {
                    if (callback != null) {
                        callback.onResult(false, -1, null);
                    }
                    return;
                }
                // Title and message are set whenever the key exists, even when its value is empty.
                if (bundle.containsKey("share_title")) {
                    builder.setTitle(bundle.getString("share_title"));
                }
                if (bundle.containsKey("share_desc")) {
                    builder.setMessage(bundle.getString("share_desc"));
                }
                GameRequestDialog dialog = new GameRequestDialog(activity);
                // FacebookGameRequestCallback receives the request result through the shared
                // callbackManager.
                dialog.registerCallback(callbackManager, new FacebookGameRequestCallback(this));
                dialog.show(builder.build());
                return;
            }
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
        } else {
            ToastHelper.makeTextRes(activity, R.string.lilith_sdk_facebook_login_require_update, Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onResult(false, -1, null);
            }
        }
    }

    @Override
    public String getLoginName() {
        // Returns the localised login name, or null when there is no activity.
        Activity activity = getActivity();
        if (activity != null) {
            return activity.getString(R.string.lilith_sdk_facebook_login_name);
        }
        return null;
    }

    private void fetchUserProfile(AccessToken token) {
        // A null token does nothing, so no pre-login result is reported for it.
        if (token != null) {
            String playerId = token.getUserId();
            String pass = token.getToken();
            // The Facebook user id and token are stored both in loginParams and in the inherited
            // extras under third-party keys.
            loginParams.put("player_id", playerId);
            loginParams.put("pass", pass);
            extras.putString("third_party_open_id", playerId);
            extras.putString("third_party_access_token", pass);
            // Pre-login success is reported before the profile request starts, so callers never
            // wait on the profile data.
            handlePreLoginResult(true, 0, loginParams);
            GraphRequest request = GraphRequest.newMeRequest(token, new FacebookBusinessTokenCallback(this));
            Bundle parameters = new Bundle();
            // The profile request asks for id, name, business token and email;
            // FacebookBusinessTokenCallback handles the asynchronous response.
            parameters.putString("fields", "id,name,token_for_business,email");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    @Override
    public void onSuccess(LoginResult result) {
        // A null result or a result without an access token is reported as a failure with flag -1.
        if (result != null) {
            AccessToken accessToken = result.getAccessToken();
            if (accessToken != null) {
                fetchUserProfile(accessToken);
                return;
            }
        }
        handlePreLoginResult(false, -1, loginParams);
    }

    @Override
    public void onCancel() {
        // Cancellation uses flag -20, separate from the -1 used for errors.
        handlePreLoginResult(false, -20, loginParams);
    }

    @Override
    public void onError(FacebookException error) {
        // The error is logged under the login type's name only when a type is set; the failure is
        // reported either way.
        if (type != null) {
            LogUtils.re(type.name(), "Login failed...", error);
        }
        handlePreLoginResult(false, -1, loginParams);
    }

    @Override
    public void handlePreLoginResult(final boolean success, final int resultFlag, final Map<String, String> loginParams) {
        // The error handler is queued on the main looper, so it runs after the current main-thread
        // message, including the parent call below when this method runs on the main thread.
        if (!success && handlePreLoginError) {
            new Handler(Looper.getMainLooper())
                    .post(new FacebookLoginErrorHandler(this, resultFlag));
        }
        super.handlePreLoginResult(success, resultFlag, loginParams);
    }

    // Accessors for the Facebook callback and task classes of com.galnotra.sdk.
    public static ActionCallback getCallback(FacebookLoginStrategy strategy) {
        // Lets helper classes outside this package read the callback of the most recent doAction.
        return strategy.callback;
    }

    public static CallbackManager getCallbackManager(FacebookLoginStrategy strategy) {
        // Returns the shared callback manager, which is null when the strategy was built without
        // an activity.
        return strategy.callbackManager;
    }

    public static LifeCycleObserver getListener(FacebookLoginStrategy strategy) {
        // Returns the lifecycle listener registered in the constructor, or null when there was no
        // activity.
        return strategy.sdkListener;
    }

    public static Map<String, String> getLoginParams(FacebookLoginStrategy strategy) {
        // Returns the live map itself, so a caller's changes affect later pre-login results.
        return strategy.loginParams;
    }

    public static LoginType getLoginType(FacebookLoginStrategy strategy) {
        // Exposes the inherited login type for the helper classes.
        return strategy.type;
    }

    public static void startLoginFor(FacebookLoginStrategy strategy) {
        // Lets the permission dialog start the login once it is done.
        strategy.startFacebookLogin();
    }

    public static void shareBitmap(FacebookLoginStrategy strategy, Bitmap bitmap) {
        // Entry point for the photo task, which reaches postBitmap with a decoded bitmap.
        strategy.postBitmap(bitmap);
    }

    public static ShareDialog buildShareDialog(FacebookLoginStrategy strategy) {
        // Each call builds a new dialog with its own share callback registration.
        return strategy.createShareDialog();
    }
}
