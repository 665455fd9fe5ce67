/*
 * Keeps a process-wide mapping from login and pay types to strategy classes, and builds strategy
 * instances from it. Registration by class name needs the type enabled in the SDK config, while
 * direct registration checks only that the class extends the right base. Both kinds of
 * registration replace any earlier class for the same type. Creation checks the config switch
 * again, so a type registered directly while disabled still yields null. Instances are built by
 * the base classes' createStrategy methods. The maps are plain static HashMaps shared by every
 * caller.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.base.strategy.pay.BasePayStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

import java.util.HashMap;
import java.util.Map;

public class StrategyRegistry {

    /**
     * Keys are enum constants and values are classes, which are instantiated only when a strategy
     * is created.
     */
    private final static Map<LoginType, Class<? extends BaseLoginStrategy>> sLoginStrategies = new HashMap<>();
    private final static Map<PayType, Class<? extends BasePayStrategy>> sPayStrategies = new HashMap<>();

    /**
     * Register login strategy by name.
     */
    public final static void registerLoginStrategyByName(final LoginType loginType, final String strategyName){
        if(loginType == null){
            return;
        }

        // A disabled type is dropped silently, so a later createLoginStrategy for it returns null.
        if(!isLoginTypeEnabled(loginType)){
            return;
        }

        try {
            // Class.forName returns an unchecked Class; registerLoginStrategy's isAssignableFrom
            // check rejects a class that does not extend BaseLoginStrategy. An unknown name is
            // logged and nothing is registered.
            registerLoginStrategy(loginType, (Class<? extends BaseLoginStrategy>) Class.forName(strategyName));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Register pay strategy by name.
     */
    public final static void registerPayStrategyByName(final PayType payType, final String strategyName){
        if(payType == null){
            return;
        }

        if(!isPayTypeEnabled(payType)){
            return;
        }

        try {
            // Same unchecked cast as the login case; an unknown class name only prints a stack
            // trace.
            registerPayStrategy(payType, (Class<? extends BasePayStrategy>) Class.forName(strategyName));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    public final static void registerLoginStrategy(final LoginType loginType, final Class<? extends BaseLoginStrategy> strategy){
        if(loginType == null || strategy == null){
            return;
        } else {
            Class clz = strategy;
            // Guards against raw or unchecked callers passing a class outside the hierarchy, which
            // the generic type alone cannot stop at run time.
            if(!BaseLoginStrategy.class.isAssignableFrom(clz)){
                return;
            }
        }

        // Replaces any class already stored for this type.
        sLoginStrategies.put(loginType, strategy);
    }

    public final static void registerPayStrategy(final PayType payType, final Class<? extends BasePayStrategy> strategy){
        if(payType == null || strategy == null){
            return;
        } else {
            Class clz = strategy;
            if(!BasePayStrategy.class.isAssignableFrom(clz)){
                return;
            }
        }
        sPayStrategies.put(payType, strategy);
    }

    public final static void unregisterLoginStrategy(final LoginType loginType){
        if(loginType == null){
            return;
        }
        // Removing a type that was never registered does nothing.
        sLoginStrategies.remove(loginType);
    }

    public final static void unregisterPayStrategy(final PayType payType){
        if(payType == null){
            return;
        }

        sPayStrategies.remove(payType);
    }

    /**
     * Create login strategy by login type.
     */
    public final static BaseLoginStrategy createLoginStrategy(final Activity activity,
                                                              final LoginType loginType,
                                                              final BaseLoginStrategy.PreLoginListener listener){
        if(activity == null || loginType == null){
            return null;
        }

        if(!isLoginTypeEnabled(loginType)){
            return null;
        }

        final Class<? extends BaseLoginStrategy> strategy = sLoginStrategies.get(loginType);
        // The subclass check repeats the registration guard, so a bad map entry yields null rather
        // than reaching createStrategy.
        if(strategy == null || !BaseLoginStrategy.class.isAssignableFrom(strategy)){
            return null;
        }

        final BaseLoginStrategy loginStrategy = BaseLoginStrategy.createStrategy(activity, loginType, strategy, listener);
        return loginStrategy;
    }

    /**
     * Create pay strategy by pay type.
     */
    public final static BasePayStrategy createPayStrategy(final Activity activity,
                                                          final PayType payType,
                                                          final BasePayStrategy.PayCallback callback){
        if(activity == null || payType == null){
            return null;
        }

        if(!isPayTypeEnabled(payType)){
            return null;
        }

        final Class<? extends BasePayStrategy> strategy = sPayStrategies.get(payType);
        if(strategy == null || !BasePayStrategy.class.isAssignableFrom(strategy)){
            return null;
        }

        final BasePayStrategy payStrategy = BasePayStrategy.createStrategy(activity, payType, strategy, callback);
        return payStrategy;
    }

    /**
     * Check whether login type is enabled in the SDK config.
     * @return true if it is enabled.
     */
    public static boolean isLoginTypeEnabled(final LoginType loginType){

        // Reads the config bundle on every call, so a change to it shows up in the next check. A
        // null loginType makes the switch throw NullPointerException, so the registry's own
        // callers rule out null first.
        final Bundle data = SdkRuntime.getInstance().getReadableConfig();
        switch (loginType) {
            case TYPE_QUICK_LOGIN:
                return data.getBoolean("lilith_sdk_switcher_login_quick", false);
            case TYPE_WECHAT_LOGIN:
                // Equivalent to switch && key present, so the switch alone is not enough. Example:
                // the wechat switch is true but the app id key is absent, which gives false.
                return !(!data.getBoolean("lilith_sdk_switcher_login_wechat", false) || !data.containsKey("lilith_sdk_wechat_app_id"));
            case TYPE_LILITH_LOGIN:
                return data.getBoolean("lilith_sdk_switcher_login_lilith", false);
            case TYPE_QQ_LOGIN:
                return !(!data.getBoolean("lilith_sdk_switcher_login_qq", false) || !data.containsKey("lilith_sdk_qq_app_id"));
            case TYPE_MOBILE_LOGIN:
                return data.getBoolean("lilith_sdk_switcher_login_mobile", false);
            case TYPE_FACEBOOK_LOGIN:
                // Facebook login also needs API level 15 or higher, in addition to the switch and
                // the app id key.
                return !(Build.VERSION.SDK_INT < 15 || !data.getBoolean("lilith_sdk_switcher_login_fb", false) || !data.containsKey("lilith_sdk_facebook_app_id"));
            case TYPE_AUTO_LOGIN:
                return data.getBoolean("lilith_sdk_switcher_login_auto", false);
            case TYPE_LINE_LOGIN:
                return !(!data.getBoolean("lilith_sdk_switcher_login_line", false) || !data.containsKey("lilith_sdk_line_channel_id"));
            case TYPE_GOOGLE_PLUS_OR_GAMES_LOGIN:
                // Both Google types require the Play services version key in the config, and plain
                // Google login also needs the server client id key.
                return !(!data.getBoolean("lilith_sdk_switcher_login_google_plus", false) || !data.containsKey("com.google.android.gms.version"));
            case TYPE_GOOGLE_LOGIN:
                return !(!data.getBoolean("lilith_sdk_switcher_login_google", false) || !data.containsKey("com.google.android.gms.version") || !data.containsKey("lilith_sdk_google_server_client_id"));
            case TYPE_TWITTER_LOGIN:
                // Twitter login is enabled without reading any config.
                return true;
            default:
                break;
        }
        // Reached for types with no case, which are treated as disabled.
        return false;
    }

    /**
     * Check whether paying type is enabled in the SDK config.
     * @return true if it is enabled.
     */
    public static boolean isPayTypeEnabled(final PayType payType){

        // Same rules as the login check: a switch that defaults to false, in some cases combined
        // with a required key.
        final Bundle data = SdkRuntime.getInstance().getReadableConfig();
        switch (payType) {
            case TYPE_ALI:
                return data.getBoolean("lilith_sdk_switcher_pay_ali", false);
            case TYPE_WECHAT:
                return !(!data.getBoolean("lilith_sdk_switcher_pay_wechat", false) || !data.containsKey("lilith_sdk_wechat_app_id"));
            case TYPE_HUAWEI_ABROAD:
                return !(!data.getBoolean("lilith_sdk_switcher_pay_huawei_abroad", false) || !data.containsKey("lilith_sdk_huawei_abroad_app_id"));
            case TYPE_UNION:
                return data.getBoolean("lilith_sdk_switcher_pay_union", false);
            case TYPE_GOOGLE:
                return data.getBoolean("lilith_sdk_switcher_pay_google", false);
            case TYPE_SAMSUNG:
                return data.getBoolean("lilith_sdk_switcher_pay_samsung", false);
            case TYPE_PAYPAL:
                return data.getBoolean("lilith_sdk_switcher_pay_paypal", false);
            case TYPE_MY_CARD:
                return data.getBoolean("lilith_sdk_switcher_pay_my_card", false);
            case TYPE_PLAY_PHONE:
                return data.getBoolean("lilith_sdk_switcher_pay_play_phone", false);
            case TYPE_PAYSSION:
                // Payssion has no switch; the presence of its API key alone enables it.
                return data.containsKey("lilith_sdk_payssion_api_key");
            default:
                // Any pay type without a case is disabled.
                return false;
        }
    }

}
