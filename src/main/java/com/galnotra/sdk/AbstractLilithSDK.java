/*
 * Serves as the SDK entry point that hands nearly every call to a region-specific proxy class
 * loaded by reflection once an Application is attached. attachApplication stores the application
 * weakly, reads the foreign and debug flags from configuration, and instantiates either the abroad
 * or the domestic proxy. The proxy then gets a back reference to this object. Until that succeeds,
 * or after detachApplication clears it, forwarding methods do nothing and boolean queries return
 * false. executeCommand does not use the proxy: it answers a "test" command itself and passes any
 * other command to a CommandExecutor built with this instance.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses must supply getRemoteService. Callers must run attachApplication before the login,
 * pay, share and report calls, because those calls only act once the proxy exists.
 */
public abstract class AbstractLilithSDK extends LilithSDKInterface {
    private static final String TAG = "AbstractLilithSDK";

    /**
     * A weak reference keeps the SDK from holding the Application alive. Once the referent is
     * collected, getApplication returns null, and so getContext and setLocale return early.
     */
    private WeakReference<Application> applicationRef;
    /**
     * Stays null until loadProxy both finds the class and instantiates it. It is only assigned on
     * success, so a failed reload keeps whatever proxy was there before. Every forwarding method
     * tests it.
     */
    private LilithSDKProxy proxy;

    /**
     * Set only inside loadProxy, so it reads false until an application with a non-null context
     * has been attached.
     */
    private boolean foreign = false;

    //是否调试
    private boolean debug = false;

    /**
     * Built during field initialisation with this instance, so commands can run even when no proxy
     * was loaded.
     */
    private final CommandExecutor commandExecutor = new CommandExecutor(this);

    /**
     * Reflects the value read at the last successful loadProxy call, not a live configuration
     * lookup.
     */
    public boolean isForeign() {
        return foreign;
    }

    /**
     * Returns false until loadProxy has read the configuration.
     */
    @Override
    public boolean isDebugMode() {
        return debug;
    }

    /**
     * A null application is ignored, so the earlier reference and proxy survive. A second non-null
     * call replaces the reference and loads a fresh proxy over the old one.
     */
    protected void attachApplication(Application application) {
        if (null == application)
            return;
        applicationRef = new WeakReference<>(application);
        // Derived from the reference just stored. The proxy is only loaded when the Application
        // yields a non-null context.
        Context context = getContext();
        if (null != context) {
            loadProxy(context);
        }
    }

    protected void performSetup() {
        setup();
    }

    /**
     * Drops the proxy that attachApplication loaded. The application reference stays, so the
     * release that follows still reaches the context.
     */
    protected void detachApplication() {
        proxy = null;
    }

    /**
     * Returns null both when no application was ever attached and when the weakly held one has
     * been collected.
     */
    public Application getApplication() {
        if (null == applicationRef)
            return null;
        return applicationRef.get();
    }

    /**
     * Uses the application context rather than the Application itself, so anything reading
     * resources through it sees the application-wide configuration.
     */
    protected Context getContext() {
        Application app = getApplication();
        if (null != app)
            return app.getApplicationContext();

        return null;
    }

    /**
     * Reads the flags and then picks and instantiates the proxy class. Every reflective failure is
     * swallowed, so the caller cannot tell from a return value whether a proxy was installed.
     */
    private void loadProxy(Context ctx) {
        if (null == ctx)
            return;
        // Both flags are overwritten on each call and take false as the fallback passed to
        // AppUtils.getConfigValue. The foreign flag chosen here decides which class name is loaded
        // below.
        foreign = AppUtils.getConfigValue(ctx, "lilith_sdk_is_foreign", false);
        debug = AppUtils.getConfigValue(ctx, "lilith_sdk_is_debug", false);
        try {
            final String dynamicClz;
            // A true foreign flag selects the abroad proxy; any other value selects the domestic
            // one. No third variant exists.
            if (foreign) {
                dynamicClz = "com.galnotra.sdk.abroad.LilithSDKAbroadProxy";
            } else {
                dynamicClz = "com.galnotra.sdk.domestic.LilithSDKDomesticProxy";
            }
            Class<LilithSDKInterface> caller = LilithSDKInterface.class;
            // If the named class is not on the classpath, ClassNotFoundException lands in the
            // catch below and proxy keeps its previous value.
            Class<?> dynamicClz2 = Class.forName(dynamicClz);
            // This check is against LilithSDKInterface, while the cast on the next line is to
            // LilithSDKProxy. A class that passes the check but is not a LilithSDKProxy throws
            // ClassCastException, which the catch also absorbs.
            if (caller.isAssignableFrom(dynamicClz2)) {
                // Class.newInstance needs an accessible no-argument constructor. Instantiation and
                // access exceptions, as well as any exception the constructor throws, end in the
                // same catch.
                proxy = (LilithSDKProxy) dynamicClz2.newInstance();
                // Hands the proxy a back reference to this SDK object right after creation, before
                // any forwarded call can reach it.
                proxy.setCaller(this);
            }
        } catch (Exception e) {
            // Failures are only logged as a warning. The SDK keeps running with a null proxy, so
            // the forwarding methods become silent no-ops.
            LogUtils.w(TAG, "warning:", e);
        }
    }

    /**
     * Each missing piece (locale, context, resources, configuration) makes the method return
     * silently with nothing changed.
     */
    public void setLocale(Locale locale) {
        if (null == locale)
            return;
        Context ctx = getContext();
        if (null == ctx)
            return;
        Resources resources = ctx.getResources();
        if (null == resources)
            return;
        Configuration configuration = resources.getConfiguration();
        if (null == configuration)
            return;
        // Mutates the Configuration object returned by the application resources, then pushes it
        // back with updateConfiguration so that resource lookups through this context use the new
        // locale.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * This and all following forwarding methods share one pattern: when no proxy is loaded, the
     * call is dropped without an error or log entry.
     */
    @Override
    public void startLogin(Activity context) {
        if (proxy != null)
            proxy.startLogin(context);
    }

    @Override
    public void startLogin(Activity context, int usageNumber) {
        if (proxy != null)
            proxy.startLogin(context, usageNumber);
    }

    @Override
    public void startLogin(Activity activity, LoginType loginType) {
        if (proxy != null)
            proxy.startLogin(activity, loginType);
    }

    @Override
    public void startProtocolView(Activity activity) {
        if (proxy != null)
            proxy.startProtocolView(activity);
    }

    @Override
    public void startProtocolViewV2Confirm(Activity activity) {
        if (proxy != null)
            proxy.startProtocolViewV2Confirm(activity);
    }

    @Override
    public void startProtocolViewV2Ok(Activity activity) {
        if (proxy != null)
            proxy.startProtocolViewV2Ok(activity);
    }

    /**
     * Passes the drawable resource id through unchanged; with no proxy the background request is
     * simply lost.
     */
    @Override
    public void setDefaultLoginBackground(@DrawableRes int resid) {
        if (proxy != null)
            proxy.setDefaultLoginBackground(resid);

    }

    /**
     * With no proxy, the callback is never invoked, so a caller waiting on it gets no answer. The
     * same holds for every method below that takes a callback.
     */
    @Override
    public void querySkuItemDetails(String[] products, SDKRemoteCallback callback) {
        if (proxy != null)
            proxy.querySkuItemDetails(products, callback);
    }

    /**
     * This is the only pay overload that also calls reportPrePay, and it does so on the LilithSDK
     * singleton only after the proxy call returns. The subscription and price-based overloads skip
     * that report.
     */
    @Override
    public void startPay(Activity activity, String productId, String developerPayload) {
        if (proxy != null) {
            proxy.startPay(activity, productId, developerPayload);
            LilithSDK.getInstance().reportPrePay();
        }
    }

    @Override
    public void startPaySubscription(Activity activity, String productId, String developerPayload) {
        if (proxy != null) {
            proxy.startPaySubscription(activity, productId, developerPayload);
        }
    }

    /**
     * The price and the caller's order id are forwarded as given, with no range or empty check
     * here.
     */
    @Override
    public void startPay(Activity activity, int price, String productId, String cpOrderId, String productName) {
        if (proxy != null) {
            proxy.startPay(activity, price, productId, cpOrderId, productName);
        }
    }

    @Override
    public void startPay(Activity activity, int price, String productId, String cpOrderId, String productName, String productDescription) {
        if (proxy != null) {
            proxy.startPay(activity, price, productId, cpOrderId, productName, productDescription);
        }
    }

    @Override
    public void setPayNotifyUrl(String payNotifyUrl) {
        if (proxy != null) {
            proxy.setPayNotifyUrl(payNotifyUrl);
        }
    }

    /**
     * Each account switch overload forwards to the matching proxy overload. The LoginType variant
     * lets the caller name the login channel.
     */
    @Override
    public void startSwitchAccount(Activity context) {
        if (proxy != null) {
            proxy.startSwitchAccount(context);
        }
    }

    @Override
    public void startBindAccount(Activity context) {
        if (proxy != null) {
            proxy.startBindAccount(context);
        }
    }

    @Override
    public void startSwitchAccount(Activity context, LoginType loginType) {
        if (proxy != null) {
            proxy.startSwitchAccount(context, loginType);
        }
    }

    @Override
    public void startAssociatePhone(Activity context) {
        if (proxy != null) {
            proxy.startAssociatePhone(context);
        }
    }

    @Override
    public void quit(Activity context) {
        if (proxy != null) {
            proxy.quit(context);
        }
    }

    @Override
    public void bindLogin(Activity activity, LoginType loginType) {
        if (proxy != null) {
            proxy.bindLogin(activity, loginType);
        }
    }

    @Override
    public void unBind(Activity activity, LoginType loginType) {
        if (proxy != null) {
            proxy.unBind(activity, loginType);
        }
    }

    /**
     * The phone number is passed through unvalidated, and the verification code from this step is
     * what associatePhoneNumber expects next.
     */
    @Override
    public void sendAssociatePhoneNumberVerifyCode(String phoneNumber, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.sendAssociatePhoneNumberVerifyCode(phoneNumber, callback);
        }
    }

    @Override
    public void associatePhoneNumber(String phoneNumber, String verifyCode, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.associatePhoneNumber(phoneNumber, verifyCode, callback);
        }
    }

    @Override
    public void associateEmail(String email, String verifyCode, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.associateEmail(email, verifyCode, callback);
        }
    }

    @Override
    public void sendAssociateEmailVerifyCode(String email, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.sendAssociateEmailVerifyCode(email, callback);
        }
    }

    /**
     * Only the verification code is sent; which phone to dissociate is left to the proxy.
     */
    @Override
    public void dissociatePhone(String verifyCode, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.dissociatePhone(verifyCode, callback);
        }
    }

    @Override
    public void dissociateEmail(String verifyCode, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.dissociateEmail(verifyCode, callback);
        }
    }

    @Override
    public void facebookLike(Activity activity, String objectId) {
        if (proxy != null) {
            proxy.facebookLike(activity, objectId);
        }
    }

    @Override
    public void facebookLike(Activity activity, String objectId, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookLike(activity, objectId, callback);
        }
    }

    @Override
    public void facebookLikeWithBrowser(Activity activity, String urlToLike) {
        if (proxy != null) {
            proxy.facebookLikeWithBrowser(activity, urlToLike);
        }
    }

    @Override
    public void facebookSharePhoto(Activity activity) {
        if (proxy != null) {
            proxy.facebookSharePhoto(activity);
        }
    }

    @Override
    public void facebookSharePhoto(Activity activity, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookSharePhoto(activity, callback);
        }
    }

    @Override
    public void facebookSharePhoto(Activity activity, String imagePath) {
        if (proxy != null) {
            proxy.facebookSharePhoto(activity, imagePath);
        }
    }

    @Override
    public void facebookSharePhoto(Activity activity, String imagePath, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookSharePhoto(activity, imagePath, callback);
        }
    }

    /**
     * The annotations mark link as required and the other fields as optional. This method only
     * forwards them and checks none of them.
     */
    @Override
    public void facebookShareLink(Activity activity, @NonNull String link, @Nullable String title, @Nullable String description, @Nullable String imageUrl) {
        if (proxy != null) {
            proxy.facebookShareLink(activity, link, title, description, imageUrl);
        }
    }

    @Override
    public void facebookShareLink(Activity activity, @NonNull String link, @Nullable String title, @Nullable String description, @Nullable String imageUrl, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookShareLink(activity, link, title, description, imageUrl, callback);
        }
    }

    @Override
    public void twitterShareText(Activity activity, String status, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.twitterShareText(activity, status, callback);
        }
    }

    @Override
    public void twitterSharePhoto(Activity activity, String imagePath, String status, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.twitterSharePhoto(activity, imagePath, status, callback);
        }
    }

    @Override
    public void facebookAppInvite(Activity activity, String appLinkUrl, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookAppInvite(activity, appLinkUrl, callback);
        }
    }

    /**
     * The friend filter values and requestType are passed through as given, without interpretation
     * here.
     */
    @Override
    public void facebookGameRequest(Activity activity, String message, String data, String friendFilterMode, String friendFilterJson, int requestType, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookGameRequest(activity, message, data, friendFilterMode, friendFilterJson, requestType, callback);
        }
    }

    @Override
    public void facebookPullGameRequests(String topic, int style, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.facebookPullGameRequests(topic, style, callback);
        }
    }

    /**
     * Uses the dedicated QueryFriendsCallback type rather than SDKRemoteCallback, so results
     * arrive through a different interface.
     */
    @Override
    public void facebookQueryFriends(Activity activity, LilithSDKInterface.QueryFriendsCallback callback) {
        if (proxy != null) {
            proxy.facebookQueryFriends(activity, callback);
        }
    }

    /**
     * The int is named type in these two overloads and target in the callback overloads below.
     * Both are passed through as the same positional int.
     */
    @Override
    public void wechatSharePhoto(Activity activity, int type) {
        if (proxy != null) {
            proxy.wechatSharePhoto(activity, type);
        }
    }

    @Override
    public void wechatSharePhoto(Activity activity, int type, String imagePath) {
        if (proxy != null) {
            proxy.wechatSharePhoto(activity, type, imagePath);
        }
    }

    @Override
    public void wechatShareText(Activity activity, String text, String title, String description, int target) {
        if (proxy != null) {
            proxy.wechatShareText(activity, text, title, description, target);
        }
    }

    @Override
    public void wechatShareVideo(Activity activity, String videoUrl, String title, String description, int target) {
        if (proxy != null) {
            proxy.wechatShareVideo(activity, videoUrl, title, description, target);
        }
    }

    @Override
    public void wechatShareUrl(Activity activity, String url, String title, String description, int target) {
        if (proxy != null) {
            proxy.wechatShareUrl(activity, url, title, description, target);
        }
    }

    @Override
    public void wechatSharePhoto(Activity activity, int target, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.wechatSharePhoto(activity, target, callback);
        }
    }

    @Override
    public void wechatSharePhoto(Activity activity, int target, String imagePath, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.wechatSharePhoto(activity, target, imagePath, callback);
        }
    }

    @Override
    public void wechatShareText(Activity activity, String text, String title, String description, int target, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.wechatShareText(activity, text, title, description, target, callback);
        }
    }

    @Override
    public void wechatShareVideo(Activity activity, String videoUrl, String title, String description, int target, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.wechatShareVideo(activity, videoUrl, title, description, target, callback);
        }
    }

    @Override
    public void wechatShareUrl(Activity activity, String url, String title, String description, int target, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.wechatShareUrl(activity, url, title, description, target, callback);
        }
    }

    @Override
    public void qqShareApp(Activity activity, String imageUrl, String appName, String targetName, String summary, int categoryType, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.qqShareApp(activity, imageUrl, appName, targetName, summary, categoryType, callback);
        }
    }

    @Override
    public void qqSharePhoto(Activity activity, String imageLocalUrl, String appName, int categoryType, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.qqSharePhoto(activity, imageLocalUrl, appName, categoryType, callback);
        }
    }

    /**
     * Arguments are forwarded strictly by position, so the parameter order here must match the
     * proxy's overload exactly.
     */
    @Override
    public void qqShareDefault(Activity activity, String title, String summery, String targetUrl, String imageUrl, String appName, int categoryType, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.qqShareDefault(activity, title, summery, targetUrl, imageUrl, appName, categoryType, callback);
        }
    }

    /**
     * The list object itself is handed to the proxy, not a copy made here.
     */
    @Override
    public void qqShareQZONE(Activity activity, String title, String summery, String targetUrl, ArrayList<String> imageUrl, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.qqShareQZONE(activity, title, summery, targetUrl, imageUrl, callback);
        }
    }

    /**
     * The login type picks which third-party account's user info the proxy fetches; the result
     * comes only through the callback.
     */
    @Override
    public void acquireThirdPartyUserInfo(LoginType loginType, SDKRemoteCallback callback) {
        if (proxy != null) {
            proxy.acquireThirdPartyUserInfo(loginType, callback);
        }
    }

    @Override
    public void startIdCertification(Activity activity) {
        if (proxy != null) {
            proxy.startIdCertification(activity);
        }
    }

    /**
     * Logs every request first, even an empty one, then handles it in one of three ways. A null or
     * empty command returns null and leaves the callback uncalled. "test" is answered on the
     * calling thread. Any other command goes to commandExecutor, whose return value is passed
     * back.
     */
    @Override
    public String executeCommand(Activity activity, String command, String args, LilithSDK.CommandExecuteCallback callback) {
        // String.format prints null command or args values as the text "null" rather than failing.
        LogUtils.i(TAG, String.format("executing command %s with args %s", command, args));
        if (TextUtils.isEmpty(command)) {
            return null;
        }
        if ("test".equals(command)) {
            if (null != callback) {
                // Example: command "test" with args "a=1" calls back with ("test", "a=1", "testing
                // command:test, args:a=1") and then returns null.
                callback.onCallback(command, args, String.format("testing command:%s, args:%s", command, args));
            }
            return null;
        } else {
            return commandExecutor.execute(activity, command, args, callback);
        }
    }

    /**
     * The lifecycle reports reach the proxy only after loading succeeded. Activity events that
     * arrive earlier are not queued for later.
     */
    @Override
    public void reportOnCreate(Activity activity) {
        if (proxy != null) {
            proxy.reportOnCreate(activity);
        }
    }

    @Override
    public void reportStart(Activity activity) {
        if (proxy != null) {
            proxy.reportStart(activity);
        }
    }

    @Override
    public void reportStop(Activity activity) {
        if (proxy != null) {
            proxy.reportStop(activity);
        }
    }

    @Override
    public void reportResume(Activity activity) {
        if (proxy != null) {
            proxy.reportResume(activity);
        }
    }

    @Override
    public void reportPause(Activity activity) {
        if (proxy != null) {
            proxy.reportPause(activity);
        }
    }

    @Override
    public void reportOnNewIntent(Activity activity, Intent intent) {
        if (proxy != null) {
            proxy.reportOnNewIntent(activity, intent);
        }
    }

    /**
     * The key code and event are forwarded unchanged. Nothing is returned, so this never consumes
     * the key event.
     */
    @Override
    public void reportKeyUpEvent(Activity activity, int keyCode, KeyEvent e) {
        if (proxy != null) {
            proxy.reportKeyUpEvent(activity, keyCode, e);
        }
    }

    /**
     * A false result cannot tell "not installed" apart from "no proxy loaded", because both paths
     * return false.
     */
    @Override
    public boolean isWechatInstalled() {
        if (proxy != null) {
            return proxy.isWechatInstalled();
        }
        return false;
    }

    /**
     * Follows the same fallback as isWechatInstalled: false whenever the proxy is absent.
     */
    @Override
    public boolean isQQInstalled() {
        if (proxy != null) {
            return proxy.isQQInstalled();
        }
        return false;
    }

    private void setup() {

    }

    /**
     * Left abstract, so each concrete SDK class decides which RemoteService instance to expose.
     */
    public abstract RemoteService getRemoteService();

    /**
     * The single method receives an AbstractLilithSDK, the same kind of back reference loadProxy
     * gives the proxy through setCaller.
     */
    public interface Caller {
        void setCaller(AbstractLilithSDK caller);
    }
}
