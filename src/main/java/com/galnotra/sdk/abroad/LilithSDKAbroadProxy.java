/*
 * Turns each SDK request from the game into either an Activity launch or a call on the remote
 * service. User-facing flows are started by building an Intent with extras that the target
 * activity reads, and each of them does nothing when the activity is null. These flows are login,
 * account switch, payment, protocol pages, account binding, and the Facebook and Twitter like,
 * share, invite and request actions. Data requests go through getRemoteService2 and are skipped
 * when it returns null, and a RemoteException is only printed. These requests are SKU details,
 * game request pages, friends and third-party user info. Social actions that take a callback first
 * pass it to fetchToken and carry the returned key along in the Intent.
 */
package com.galnotra.sdk.abroad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galnotra.sdk.LilithSDKInterface;
import com.galnotra.sdk.LilithSDKProxy;
import com.galnotra.sdk.RemoteService;
import com.galnotra.sdk.SDKRemoteCallback;
import com.galnotra.sdk.abroad.activity.AbroadAutoLoginActivity;
import com.galnotra.sdk.abroad.activity.BindActivity;
import com.galnotra.sdk.abroad.activity.LoginActivity;
import com.galnotra.sdk.abroad.activity.PayActivity;
import com.galnotra.sdk.abroad.activity.ProtocolActivity;
import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;
import com.galnotra.sdk.base.activity.ActionHandleActivity;
import com.galnotra.sdk.common.constant.LoginType;

public class LilithSDKAbroadProxy extends LilithSDKProxy {

    @Override
    public void startLogin(Activity activity) {

        // A null activity means no launch and no error, so the caller gets no signal that login
        // did not start.
        if (activity != null) {
            Intent intent = new Intent(activity, AbroadAutoLoginActivity.class);
            // NEW_TASK together with CLEAR_TOP means that if an auto-login activity already sits
            // in the task, the activities above it are closed instead of a second login screen
            // being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    @Override
    public void startLogin(Activity activity, int loginInterface) {

        if (activity != null) {
            Intent intent = new Intent(activity, AbroadAutoLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The login interface code is passed unchanged under "loginInterface"; the
            // one-argument overload leaves this extra out.
            intent.putExtra("loginInterface", loginInterface);
            activity.startActivity(intent);
        }
    }

    @Override
    public void setDefaultLoginBackground(@DrawableRes int i) {
        // The service is null when it is not available, and the call is then dropped without a
        // reply; the same pattern holds for every remote call below.
        RemoteService remoteService = this.getRemoteService2();
        if (remoteService != null) {
            try {
                // The drawable resource id goes unchanged to the remote setPriority call, and no
                // check is made that it names a real resource.
                remoteService.setPriority(i);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startSwitchAccount(Activity activity) {
        if (activity != null) {
            // Unlike startLogin, this opens the login activity itself rather than the auto-login
            // one, and without NEW_TASK, so it joins the caller's task.
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    @Override
    public void querySkuItemDetails(String[] strings, SDKRemoteCallback sdkRemoteCallback) {
        RemoteService remoteService = this.getRemoteService2();
        if (remoteService != null) {
            try {
                // The SKU ids and callback go to the remote registerListeners; with no service the
                // callback is never called.
                remoteService.registerListeners(strings, sdkRemoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startPay(Activity activity, String s, String s1) {
        // A null or empty item id skips the purchase entirely, but the context string may be null
        // and is still put in the Intent.
        if (activity == null || TextUtils.isEmpty(s)) {
            return;
        }
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("pay_item_id", s);
        intent.putExtra("context", s1);
        activity.startActivity(intent);
    }

    @Override
    public void startPaySubscription(Activity activity, String s, String s1) {
        if (activity == null || TextUtils.isEmpty(s)) {
            return;
        }
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("pay_item_id", s);
        intent.putExtra("context", s1);
        // This differs from the two-string startPay only by pay_item_type 2, an extra the one-time
        // purchase leaves out.
        intent.putExtra("pay_item_type", 2);
        activity.startActivity(intent);
    }

    @Override
    public void startPay(Activity activity, int i, String s, String s1, String s2) {
        // This overload pays by amount, name and description, the description being the product
        // id the store sells, and checks only the activity; a null name or description is passed
        // on as it is.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, PayActivity.class);
        // The amount is an int and is not checked, so zero or negative values reach PayActivity
        // unchanged.
        intent.putExtra("pay_value", i);
        intent.putExtra("pay_name", s);
        intent.putExtra("pay_desc", s1);
        intent.putExtra("pay_item_id", s1);
        intent.putExtra("context", s2);
        activity.startActivity(intent);
    }

    @Override
    public void setPayNotifyUrl(String notifyUrl) {
        // An empty URL is ignored, so this call never sends an empty value to the remote side.
        if (TextUtils.isEmpty(notifyUrl)) {
            return;
        }

        RemoteService remoteService = this.getRemoteService2();
        if (remoteService != null) {
            try {
                // The URL is handed to the remote removeKey call as it is.
                remoteService.removeKey(notifyUrl);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startProtocolView(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ProtocolActivity.class);
        // The first protocol screen always gets style 0, while the V2 screen gets 1 or 2 from the
        // two wrappers below.
        intent.putExtra("protocol_style", 0);
        activity.startActivity(intent);
    }

    @Override
    public void startProtocolViewV2Confirm(Activity activity) {
        startProtocolViewV2(activity, 2);
    }

    @Override
    public void startProtocolViewV2Ok(Activity activity) {
        startProtocolViewV2(activity, 1);
    }

    /**
     * The method is public, so any style number can be passed; the value is not checked against
     * the 1 and 2 the wrappers use.
     */
    public void startProtocolViewV2(Activity activity, int protocolStyle) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ProtocolV2Activity.class);
        intent.putExtra("protocol_style", protocolStyle);
        activity.startActivity(intent);
    }

    @Override
    public void bindLogin(Activity activity, LoginType loginType) {
        // Both an activity and a login type are required, and the enum travels as a Serializable
        // extra under "bind_type".
        if (activity == null || loginType == null) {
            return;
        }
        Intent intent = new Intent(activity, BindActivity.class);
        intent.putExtra("bind_type", loginType);
        activity.startActivity(intent);
    }

    @Override
    public void facebookLike(Activity activity, String url) {
        // This delegates with a null callback, so no token is fetched and no action_callback_key
        // is attached.
        this.facebookLike(activity, url, null);
    }

    @Override
    public void facebookLike(Activity activity, String url, SDKRemoteCallback sdkRemoteCallback) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        // uuid stays null unless a service and a callback are both present and fetchToken
        // succeeds; otherwise the action still starts, only without a callback key.
        String uuid = null;
        RemoteService remoteService = this.getRemoteService2();
        if (remoteService != null && sdkRemoteCallback != null) {
            try {
                // The callback is handed to the remote side, and the returned string is sent as
                // action_callback_key when it is not empty.
                uuid = remoteService.fetchToken(sdkRemoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(activity, ActionHandleActivity.class);
        if (!TextUtils.isEmpty(uuid)) {
            intent.putExtra("action_callback_key", uuid);
        }
        // action_id 1 with the Facebook type is shared with facebookLikeWithBrowser, and the URL
        // travels inside the action_bundle Bundle rather than as a top-level extra.
        intent.putExtra("action_id", 1);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        Bundle bundle = new Bundle();
        bundle.putString("like_url", url);
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void facebookLikeWithBrowser(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_id", 1);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        Bundle bundle = new Bundle();
        bundle.putString("like_url", url);
        // This flag and the absence of any callback are the only differences from facebookLike, so
        // no action_callback_key is ever sent from here.
        bundle.putBoolean("with_browser", true);
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void facebookSharePhoto(Activity activity) {
        // All three short overloads end in the four-argument version, with null for whatever they
        // omit.
        this.facebookSharePhoto(activity, null, null);
    }

    @Override
    public void facebookSharePhoto(Activity activity, SDKRemoteCallback sdkRemoteCallback) {
        this.facebookSharePhoto(activity, null, sdkRemoteCallback);
    }

    @Override
    public void facebookSharePhoto(Activity activity, String photoPath) {
        this.facebookSharePhoto(activity, photoPath, null);
    }

    @Override
    public void facebookSharePhoto(Activity activity, String photoPath, SDKRemoteCallback sdkRemoteCallback) {
        if (activity == null) {
            return;
        }
        String uuid = null;
        RemoteService remoteService = this.getRemoteService2();
        if (remoteService != null && sdkRemoteCallback != null) {
            try {
                uuid = remoteService.fetchToken(sdkRemoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(activity, ActionHandleActivity.class);
        // Here action_id 10 pairs with the Facebook type, while shareToTwitter pairs the same id
        // with the Twitter type for a photo share.
        intent.putExtra("action_id", 10);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        if (!TextUtils.isEmpty(uuid)) {
            intent.putExtra("action_callback_key", uuid);
        }
        Bundle bundle = new Bundle();
        // With no photo path the bundle is still attached, just empty.
        if (!TextUtils.isEmpty(photoPath)) {
            bundle.putString("share_file_path", photoPath);
        }
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void facebookShareLink(Activity activity, @NonNull String shareUrl, @Nullable String shareTitle, @Nullable String shareDesc, @Nullable String previewUrl) {
        this.facebookShareLink(activity, shareUrl, shareTitle, shareDesc, previewUrl, null);
    }

    @Override
    public void facebookShareLink(Activity activity, @NonNull String shareUrl, @Nullable String shareTitle, @Nullable String shareDesc, @Nullable String previewUrl, SDKRemoteCallback sdkRemoteCallback) {
        if (activity == null || TextUtils.isEmpty(shareUrl)) {
            return;
        }
        String uuid = null;
        RemoteService remoteService = this.getRemoteService2();
        if (remoteService != null && sdkRemoteCallback != null) {
            try {
                uuid = remoteService.fetchToken(sdkRemoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(activity, ActionHandleActivity.class);
        // Here action_id 11 pairs with the Facebook type, and shareToTwitter uses it with the
        // Twitter type for text shares.
        intent.putExtra("action_id", 11);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        if (!TextUtils.isEmpty(uuid)) {
            intent.putExtra("action_callback_key", uuid);
        }
        Bundle bundle = new Bundle();
        bundle.putString("share_url", shareUrl);
        // Only the share URL is required, and each optional field is added only when it is not
        // empty, so an empty title leaves no share_title key at all.
        if (!TextUtils.isEmpty(previewUrl)) {
            bundle.putString("preview_url", previewUrl);
        }
        if (!TextUtils.isEmpty(shareTitle)) {
            bundle.putString("share_title", shareTitle);
        }
        if (!TextUtils.isEmpty(shareDesc)) {
            bundle.putString("share_desc", shareDesc);
        }
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void facebookAppInvite(Activity activity, String appLinkUrl, SDKRemoteCallback sdkRemoteCallback) {
        if (activity == null || TextUtils.isEmpty(appLinkUrl)) {
            return;
        }
        String uuid = null;
        RemoteService remoteService = this.getRemoteService2();
        if (remoteService != null && sdkRemoteCallback != null) {
            try {
                uuid = remoteService.fetchToken(sdkRemoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_id", 2);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        if (!TextUtils.isEmpty(uuid)) {
            intent.putExtra("action_callback_key", uuid);
        }
        Bundle bundle = new Bundle();
        // The app link URL is stored under preview_url, the same key facebookShareLink uses for
        // its previewUrl.
        bundle.putString("preview_url", appLinkUrl);
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void facebookGameRequest(Activity activity, String ingameId, String text, String message, String userIdString, int toFriendType, SDKRemoteCallback sdkRemoteCallback) {
        if (activity == null || TextUtils.isEmpty(ingameId)) {
            return;
        }
        String uuid = null;
        RemoteService remoteService = this.getRemoteService2();
        if (remoteService != null && sdkRemoteCallback != null) {
            try {
                uuid = remoteService.fetchToken(sdkRemoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(activity, ActionHandleActivity.class);
        intent.putExtra("action_id", 3);
        intent.putExtra("action_type", LoginType.TYPE_FACEBOOK_LOGIN);
        if (!TextUtils.isEmpty(uuid)) {
            intent.putExtra("action_callback_key", uuid);
        }
        Bundle bundle = new Bundle();
        // Only ingameId is checked, so text, message and userIdString may be null and are stored
        // anyway, and toFriendType goes in as an int with no range check.
        bundle.putString("request_type_id", ingameId);
        bundle.putString("share_title", text);
        bundle.putString("share_desc", message);
        bundle.putString("request_ext", userIdString);
        bundle.putInt("request_target_flag", toFriendType);
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void facebookPullGameRequests(String requestTypeId, int pageIndex, SDKRemoteCallback sdkRemoteCallback) {
        RemoteService remoteService = this.getRemoteService2();
        // Both the service and the callback are needed, so with a null callback nothing is
        // requested.
        if (remoteService != null && sdkRemoteCallback != null) {
            try {
                // The type id and page index go to the remote bindCallback as they are.
                remoteService.bindCallback(requestTypeId, pageIndex, sdkRemoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void facebookQueryFriends(Activity activity, LilithSDKInterface.QueryFriendsCallback queryFriendsCallback) {
        // Nothing happens unless both the service and the friends callback exist.
        RemoteService remoteService = this.getRemoteService2();
        if (remoteService != null && queryFriendsCallback != null) {
            try {
                // The remote side pages through the friends who play ("queryFriends") and reports
                // each page through the callback.
                remoteService.addCallback(queryFriendsCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void twitterShareText(Activity activity, String text, SDKRemoteCallback sdkRemoteCallback) {
        this.shareToTwitter(activity, 1, text, null, sdkRemoteCallback);
    }

    @Override
    public void twitterSharePhoto(Activity activity, String text, String photoPath, SDKRemoteCallback sdkRemoteCallback) {
        this.shareToTwitter(activity, 0, text, photoPath, sdkRemoteCallback);
    }

    // shareType 0 shares a photo, anything else shares text only
    private void shareToTwitter(Activity activity, int shareType, String text, String photoPath, SDKRemoteCallback sdkRemoteCallback) {
        if (activity == null) {
            return;
        }
        String uuid = null;
        RemoteService remoteService = this.getRemoteService2();
        if (remoteService != null && sdkRemoteCallback != null) {
            try {
                uuid = remoteService.fetchToken(sdkRemoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(activity, ActionHandleActivity.class);
        Bundle bundle = new Bundle();
        // For a text share (shareType 1 from twitterShareText) no share_file_path is written and
        // action_id is 11; a photo share with a null path still writes the key, holding null.
        if (shareType == 0) {
            intent.putExtra("action_id", 10);
            bundle.putString("share_file_path", photoPath);
        } else {
            intent.putExtra("action_id", 11);
        }
        intent.putExtra("action_type", LoginType.TYPE_TWITTER_LOGIN);
        if (!TextUtils.isEmpty(uuid)) {
            intent.putExtra("action_callback_key", uuid);
        }
        // The text is stored for both kinds of share and may be null.
        bundle.putString("share_text", text);
        intent.putExtra("action_bundle", bundle);
        activity.startActivity(intent);
    }

    @Override
    public void acquireThirdPartyUserInfo(LoginType loginType, SDKRemoteCallback sdkRemoteCallback) {
        if (loginType == null) {
            return;
        }
        // The type travels as a Serializable under "LoginType", the same key
        // SDKRemoteAbroad.startWithCallback reads back.
        Bundle bundle = new Bundle();
        bundle.putSerializable("LoginType", loginType);
        RemoteService remoteService = this.getRemoteService2();
        // With a null callback the request is never sent.
        if (remoteService != null && sdkRemoteCallback != null) {
            try {
                remoteService.startWithCallback(bundle, sdkRemoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
