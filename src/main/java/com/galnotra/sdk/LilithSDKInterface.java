package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import com.galnotra.sdk.base.model.ThirdPartyUserInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.exception.LilithSDKException;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>
 *     SDK接口
 * </p>
 */
public abstract class LilithSDKInterface {

    // region region login

    /**
     * <p>
     *   启动登录界面
     * </p>
     * @param activity 界面实例
     */
    public void startLogin(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   启动登录界面
     * </p>
     * @param activity 界面实例
     */
    public void startLogin(Activity activity, int bannerId) { throw new LilithSDKException("Invalid method invocation..."); }
    /**
     *   启动登录界面并指定默认登录方式
     * @param activity
     * @param type
     */
    public void startLogin(Activity activity, LoginType type) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Every method in this class throws LilithSDKException unless a subclass overrides it, so a
     * missing override shows up as a runtime failure at the call site, not a compile error. This
     * one sets the drawable resource used as the default login background.
     */
    public  void setDefaultLoginBackground(@DrawableRes int resId) {throw new LilithSDKException("Invalid method invocation...");}

    /**
     * <p>
     *   启动支付界面
     * </p>
     * @param activity 界面实例
     */
    public void startPay(Activity activity, String productId, String containerId) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   启动支付界面
     * </p>
     * @param activity 界面实例
     */
    public void startPay(Activity activity, int payChannel, String productId, String productName, String cpOrderId) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   启动支付界面
     * </p>
     * @param activity 界面实例
     */
    public void startPay(Activity activity, int payChannel, String productId, String productName, String cpOrderId, String notifyUrl) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * 启动订阅
     * @param activity
     * @param productId
     * @param containerId
     */
    public void startPaySubscription(Activity activity, String productId, String containerId) {throw new LilithSDKException("Invalid method invocation...");}

    /**
     * 设置支付通知地址
     */
    public void setPayNotifyUrl(String url) { throw new LilithSDKException("Invalid method invocation..."); }


    /**
     * <p>
     *   启动条款界面
     * </p>
     * @param activity 界面实例
     */
    public void startProtocolView(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   启动条款界面
     * </p>
     * @param activity 界面实例
     *
     */
    public void startProtocolViewV2Confirm(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   启动条款界面
     * </p>
     * @param activity 界面实例
     */
    public void startProtocolViewV2Ok(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * 查询SKU商品详情
     * @param skuItems
     * @param callback
     */
    public void querySkuItemDetails(String[] skuItems, SDKRemoteCallback callback) {throw new LilithSDKException("Invalid method invocation...");}

    /**
     * <p>
     *   启动账号管理界面
     * </p>
     * @param activity 界面实例
     */
    public void startSwitchAccount(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Like the other entry points here, this throws until a concrete SDK overrides it; an
     * implementation that does not support account binding keeps this behavior.
     */
    public void startBindAccount(Activity activity) { throw new LilithSDKException("Invalid method invocation...");}
    /**
     * <p>
     *   启动账号管理界面
     * </p>
     * @param activity 界面实例
     */
    public void startSwitchAccount(Activity activity, LoginType type) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   启动手机绑定界面
     * </p>
     * @param activity 界面实例
     */
    public void startAssociatePhone(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     *   退出登录
     */
    public void quit(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Binds the current account to the login type given. The base version throws, so callers
     * depend on the concrete SDK overriding it.
     */
    public void bindLogin(Activity activity,LoginType type){ throw new LilithSDKException("Invalid method invocation...");}

    /**
     * Reverses bindLogin for the given login type. The base version throws LilithSDKException
     * unless overridden.
     */
    public void unBind(Activity activity, LoginType type){throw new LilithSDKException("Invalid method invocation...");}
    /**
     * <p>
     *   令SDK向指定手机号发送绑定验证码
     * </p>
     * @param phoneNumber 待绑定手机号
     * @param callback 回调
     */
    public void sendAssociatePhoneNumberVerifyCode(String phoneNumber, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Email counterpart of sendAssociatePhoneNumberVerifyCode; the result arrives through the
     * callback, not a return value.
     */
    public void sendAssociateEmailVerifyCode(String email, SDKRemoteCallback callback) {throw new LilithSDKException("Invalid method invocation...");}
    /**
     * <p>
     *   令SDK执行手机绑定操作
     * </p>
     * @param phoneNumber 待绑定手机号
     * @param authCode 验证码
     * @param callback 回调
     */
    public void associatePhoneNumber(String phoneNumber, String authCode, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Email counterpart of associatePhoneNumber, taking the code sent by
     * sendAssociateEmailVerifyCode; the outcome is reported through the callback.
     */
    public void associateEmail(String email, String authCode, SDKRemoteCallback callback) {throw new LilithSDKException("Invalid method invocation...");}

    /**
     * Removes the phone association for the account identified by the access token; the result is
     * delivered via the callback.
     */
    public void dissociatePhone(String accessToken,SDKRemoteCallback callback) {throw new LilithSDKException("Invalid method invocation...");}

    /**
     * Removes the email association for the account identified by the access token; the result is
     * delivered via the callback.
     */
    public void dissociateEmail(String accessToken,SDKRemoteCallback callback) {throw new LilithSDKException("Invalid method invocation...");}

    /**
     * <p>
     *   查询当前会话内的用户信息
     * </p>
     * @return 用户信息，未登录情况下返回null
     */
    public User queryCurrentUser() { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   查询当前会话内用户的数据库记录信息
     * </p>
     * @return 用户信息，未登录情况下返回null
     */
    public UserInfo queryCurrentUserInfo() { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   判断是否为新注册用户
     * </p>
     */
    public boolean isCurrentUserNewReg() { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     *   清除自动登录设置
     */
    public boolean clearAutoLogin() { throw new LilithSDKException("Invalid method invocation..."); }
    // endregion region login

    // region region report 事件上报接口

    /**
     * <p>
     *   上报事件
     * </p>
     *
     * @param category      事件类别
     * @param action        事件行为
     * @param params        事件参数数据ID
     */
    public boolean report(String category, String action, String... params) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   上报事件
     * </p>
     *
     * @param eventType     事件类型
     * @param category      事件类目
     * @param action        事件行为
     * @param params        事件参数数据ID
     */
    public boolean report(int eventType, String category, String action, String... params) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * 上报收入类型事件
     *
     * @param category      事件类别
     * @param action        事件行为
     * @param revenue       收入
     * @param currency      货币种类
     * @param params        事件参数，key/value 参数设置
     */
    public boolean reportWithRevenue(String category, String action, String currency, double revenue, String... params) {
        // The boolean return value is only meaningful from an overriding implementation; this base
        // version never returns.
        throw new LilithSDKException("Invalid method invocation...");
    }


    /**
     * 上报收入类型事件
     *
     * @param eventType     事件类型
     * @param category      事件类别
     * @param action        事件行为
     * @param revenue       收入
     * @param currency      货币种类
     * @param params        事件参数，key/value 参数设置
     */
    public boolean reportWithRevenue(int eventType, String category, String action, String currency, double revenue, String... params) {
        // Same as the overload without eventType, with the event type passed explicitly. It throws
        // until overridden.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * 上报事件到Lilith Analytics
     *
     * @param event         事件名称
     * @param params        事件参数值
     */
    public boolean reportToLilith(String event, String... params) {
        // The boolean return value is only meaningful from an overriding implementation; this base
        // version never returns.
        throw new LilithSDKException("Invalid method invocation...");
    }

    /**
     * Same parameters as reportToLilith; it is a separate entry point so an implementation can
     * send the event without the normal reporting path.
     */
    public boolean reportToLilithImmediate(String event, String... params) {
        throw new LilithSDKException("Invalid method invocation...");
    }

    // *   上报 onResume 事件
    public void reportResume(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    // *   上报 onPause 事件
    public void reportPause(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    // *   上报 onStart 事件
    public void reportStart(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    // *   上报 onCreate 事件
    public void reportOnCreate(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    // *   上报 onStop 事件
    public void reportStop(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   上报 onNewIntent 事件
     * </p>
     * @param activity
     * @param intent
     */
    public void reportOnNewIntent(Activity activity, Intent intent) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *    上报按键抬起事件
     * </p>
     * @param activity
     * @param keyCode
     * @param event
     */
    public void reportKeyUpEvent(Activity activity, int keyCode, KeyEvent event) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   执行FB喜爱操作
     * </p>
     *
     * @param activity
     * @param url
     */
    public void facebookLike(Activity activity, String url) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   执行FB喜爱操作
     * </p>
     *
     * @param activity
     * @param url
     */
    public void facebookLike(Activity activity, String url, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }


    /**
     * <p>
     *   执行FB喜爱操作，使用浏览器实现
     * </p>
     *
     * @param activity
     * @param url
     */
    public void facebookLikeWithBrowser(Activity activity, String url) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * 发送照片到Facebook
     */
    public void facebookSharePhoto(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   发送照片到Facebook
     * </p>
     * @param activity
     * @param callback
     */
    public void facebookSharePhoto(Activity activity, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   发送照片到Facebook
     * </p>
     *
     * @param activity
     * @param url
     */
    public void facebookSharePhoto(Activity activity, String url) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   发送照片到Facebook
     * </p>
     *
     * @param activity
     * @param url
     * @param callback
     */
    public void facebookSharePhoto(Activity activity, String url, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   分享链接内容到用户Facebook墙
     * </p>
     *
     * @param activity 当前界面
     * @param url      分享的内容链接
     * @param quote    分享内容描述（可能未必显示）
     *
     */
    public void facebookShareLink(Activity activity, @NonNull String url, @Nullable String quote, @Nullable String hashtag, @Nullable String pic) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * <p>
     *   分享链接内容到用户Facebook墙
     * </p>
     *
     * @param activity 当前界面
     * @param url      分享的内容链接
     * @param quote    分享内容描述（可能未必显示）
     * @param callback 回调
     *
     */
    public void facebookShareLink(Activity activity, @NonNull String url, @Nullable String quote, @Nullable String hashtag, @Nullable String pic, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Shares text to Twitter; the result is delivered via the callback.
     */
    public void twitterShareText(Activity activity, String msg, SDKRemoteCallback callback) {throw new LilithSDKException("Invalid method invocation...");}

    /**
     * Shares text with the image at photoPath to Twitter; the result is delivered via the
     * callback.
     */
    public void twitterSharePhoto(Activity activity, String msg, String photoPath, SDKRemoteCallback callback) {throw new LilithSDKException("Invalid method invocation...");}

    /**
     * 邀请好友，返回好友
     * @param activity
     * @param url
     * @param callback
     */
    public void facebookAppInvite(Activity activity, String url, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * maxRecp limits how many recipients the request may go to, and to names the intended
     * recipients. The outcome arrives through the callback.
     */
    public void facebookGameRequest(Activity activity, String message, String title, String data, String to, int maxRecp, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * 拉取游戏请求
     * @param data
     * @param requestId
     * @param callback
     */
    public void facebookPullGameRequests(String data, int requestId, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }


    /**
     * Takes a QueryFriendsCallback rather than a plain SDKRemoteCallback, so results arrive
     * already unpacked from the Bundle as a typed list with paging information.
     */
    public void facebookQueryFriends(Activity activity, QueryFriendsCallback callback) {throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Adapts the generic Bundle callback into a typed one. Subclasses implement only the
     * five-argument onCallback; the Bundle form is final, so the unpacking cannot be bypassed.
     */
    public abstract static class QueryFriendsCallback extends SDKRemoteCallback {

        /**
         *  回调方法
         * @param success
         * @param code
         * @param list
         * @param pageIndex
         * @param hasNext
         */
        public abstract void onCallback(boolean success, int code, ArrayList<ThirdPartyUserInfo> list, int pageIndex, boolean hasNext);

        /**
         * The cast from Serializable to ArrayList<ThirdPartyUserInfo> cannot be checked at runtime
         * because of erasure. A wrong element type would only fail later, when an element is read.
         */
        @SuppressWarnings("unchecked")
        @Override
        public final void onCallback(boolean success, int code, Bundle extras) {
            // Defaults returned when extras is null or a key is absent: an empty list, page 0, and
            // no next page. Subclasses therefore never receive a null list from these defaults.
            ArrayList<ThirdPartyUserInfo> result = new ArrayList<ThirdPartyUserInfo>();
            // Page 0 is the fallback whenever "pageIndex" is missing from the extras.
            int pageIndex = 0;
            // Defaults to false so that a missing "hasNext" key stops paging instead of looping.
            boolean hasNext = false;
            // A null Bundle is accepted; in that case only success and code carry information, and
            // the defaults above are used.
            if (extras != null) {
                // containsKey is checked first so that an absent key keeps the empty-list default.
                // If the key is present but mapped to null, result becomes null.
                if (extras.containsKey("userInfoList")) {
                    // Bundle stores the list as a Serializable, so it must be read back through
                    // getSerializable.
                    Serializable serializable = extras.getSerializable("userInfoList");
                    // Replaces the default list outright instead of merging into it.
                    result = (ArrayList<ThirdPartyUserInfo>) serializable;
                }

                // Without the containsKey check, getInt would return 0 anyway, so this check only
                // makes the default explicit.
                if (extras.containsKey("pageIndex")) {
                    pageIndex = extras.getInt("pageIndex");
                }

                // Without the containsKey check, getBoolean would return false, so the result
                // matches the default.
                if (extras.containsKey("hasNext")) {
                    hasNext =extras.getBoolean("hasNext");
                }
            }
            // Forwards success and code unchanged. A failed call still delivers a list, which may
            // be empty.
            this.onCallback(success, code, result, pageIndex, hasNext);
        }
    }

    // * 分享到微信好友，可选参数为分享的图片文件名
    public void wechatSharePhoto(Activity activity, int type) { throw new LilithSDKException("Invalid method invocation..."); }

    // * 分享到微信好友，可选参数为分享的图片文件名
    public void wechatSharePhoto(Activity activity, int type, String filePath) { throw new LilithSDKException("Invalid method invocation..."); }

    // * 分享文字到微信，可选参数为标题、描述和图标地址
    public void wechatShareText(Activity context, String title, String desc, String url, int type) { throw new LilithSDKException("Invalid method invocation..."); }

    // * 分享Video到微信好友，可选参数为标题、描述和图标地址
    public void wechatShareVideo(Activity context, String title, String desc, String url, int type) { throw new LilithSDKException("Invalid method invocation..."); }

    // * 分享链接到微信好友，可选参数为标题、描述和图标地址
    public void wechatShareUrl(Activity context, String title, String desc, String url, int type) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Callback variant of wechatSharePhoto(activity, type); the result is reported through the
     * callback.
     */
    public void wechatSharePhoto(Activity activity, int type, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Callback variant of wechatSharePhoto with an explicit file path.
     */
    public void wechatSharePhoto(Activity activity, int type, String filePath, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Callback variant of wechatShareText; the parameters have the same meaning as in the overload
     * without a callback.
     */
    public void wechatShareText(Activity context, String title, String desc, String url, int type, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Callback variant of wechatShareVideo.
     */
    public void wechatShareVideo(Activity context, String title, String desc, String url, int type, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Callback variant of wechatShareUrl.
     */
    public void wechatShareUrl(Activity context, String title, String desc, String url, int type, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     *     分享QQ APP
     * @param activity      当前界面实例
     * @param title         标题
     * @param text          文字描述
     * @param iconUrl       图标地址
     * @param appName       第三方应用名称
     * @param type          分享类别
     * @param callback      回调
     */
    public void qqShareApp(Activity activity, String title, String text, String iconUrl, String appName, int type, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * 分享QQ图片
     * @param activity      当前界面实例
     * @param title         标题
     * @param url
     * @param type          分享类别
     * @param callback      回调
     */
    public void qqSharePhoto(Activity activity, String title, String url, int type, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     *     分享文字或音频或视频
     * @param activity      当前界面实例
     * @param title         标题
     * @param text          分享文字描述内容
     * @param iconUrl       预览图片URL
     * @param appName       第三方应用名称
     * @param type          分享类别
     * @param callback      分享结果回调
     */
    public void qqShareDefault(Activity activity, String title, String text, String url, String iconUrl, String appName, int type, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * QQ空间
     * @param activity
     * @param title
     * @param summary
     * @param urlToTarget
     * @param imageList
     * @param callback
     */
    public void qqShareQZONE(Activity activity, String title, String summary, String urlToTarget, ArrayList<String> imageList,  SDKRemoteCallback callback) {throw new LilithSDKException("Invalid method invocation..."); }

    /**
     *  获取第三方的用户信息
     * @param type              Facebook、Twitter等
     * @param callback          回调
     */
    public void acquireThirdPartyUserInfo(LoginType type, SDKRemoteCallback callback) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * 实名认证
     * @param activity
     */
    public void startIdCertification(Activity activity){throw new LilithSDKException("Invalid method invocation...");}

    /**
     *  启动命令
     *
     * @param activity      当前界面
     * @param command       命令名称
     * @param extraString   参数字符串
     *
     * @return  返回命令ID
     *
     */
    public String executeCommand(Activity activity, String command, String extraString, LilithSDK.CommandExecuteCallback callback) {throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Concrete SDKs should receive this from the host Activity's onActivityResult so they can pick
     * up results from the screens they launched. The base version throws LilithSDKException.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {throw new LilithSDKException("Invalid method invocation...");}

    // endregion region report

    // region region google

    public void googleSignIn(final Activity activity){ throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Takes the GoogleClient to sign out from instead of an Activity.
     */
    public void googleSignOut(final GoogleClient googleClient) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Sets whether Google sign-in should start automatically.
     */
    public void setIsGoogleAutoSignIn(boolean autoSignIn) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Takes the achievement key that identifies which achievement to act on.
     */
    public void googleAchievements(String GoogleAchievementsKey) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Adds increment to the achievement identified by the key.
     */
    public void googleAchievementsIncrement(String GoogleAchievementsKey,int increment) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Shows the Google achievements screen. The base version throws LilithSDKException unless
     * overridden.
     */
    public void showGoogleAchievements() { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Submits score to the leaderboard identified by the key.
     */
    public void googleLeaderBoard(String GoogleboardsKey,int score) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Despite its parameter name, the key here selects which leaderboard to show.
     */
    public void showGoogleLeaderBoard(String GoogleAchievementsKey) { throw new LilithSDKException("Invalid method invocation..."); }

    // endregion region google

    // region region others

    public boolean isWechatInstalled() { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Takes an Activity, so a concrete implementation can read the app id from the Activity's
     * context.
     */
    public String getAppId(Activity activity) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Reports whether the SDK is in debug mode. The base version throws LilithSDKException unless
     * overridden.
     */
    public boolean isDebugMode() { throw new LilithSDKException("Invalid method invocation..."); }

    public boolean isQQInstalled() { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * type is passed through unchanged; this interface defines no set of valid values for it.
     */
    public void startGeeTestVarify(String type) { throw new LilithSDKException("Invalid method invocation..."); }

    /**
     * Both arguments are int identifiers; this class does not give their meaning.
     */
    public void generateQRCode(int qrId,int dpId) { throw new LilithSDKException("Invalid method invocation..."); }



    // endregion region others
}
