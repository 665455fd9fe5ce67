/*
 * Serves as the base for payment methods. Two static factories build a subclass from a class name
 * or a Class through its (Activity, PayType, PayCallback) constructor, and return null on any
 * failure. pay() builds a payInfo map from the pay type, an optional context from initInfo and the
 * session's notify URL. It stores that map and hands it, with initInfo, to the subclass's
 * startPay. The subclass reports back through notifyPayResult, which posts a success or failure
 * task to the main thread only when a listener is set.
 */
package com.galnotra.sdk.base.strategy.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.BasePayCallbackTask;
import com.galnotra.sdk.BasePayFailTask;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.TypedListenerHolder;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.exception.LilithSDKException;
import com.galnotra.sdk.common.util.LogUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public abstract class BasePayStrategy extends TypedListenerHolder<BasePayStrategy.PayCallback, PayType> {
    public static final int ITEM_TYPE_INAPP = 1;
    public static final int ITEM_TYPE_SUBS = 2;

    private static final String TAG = "BasePayStrategy";

    /**
     * Defaults to a one-time item. Subscriptions need setItemType(ITEM_TYPE_SUBS) before paying.
     */
    public int itemType = ITEM_TYPE_INAPP;

    protected Map<String, String> initInfo;
    protected Map<String, String> payInfo;

    public static BasePayStrategy createStrategy(Activity activity, PayType type, String className, PayCallback callback) {
        // A null or empty name returns null without logging.
        if (TextUtils.isEmpty(className)) {
            return null;
        }

        try {
            Class<?> clazz = Class.forName(className);
            // A class that is not a subclass throws here. The catch below logs it, just like a
            // ClassNotFoundException, and the method returns null.
            if (clazz != null && BasePayStrategy.class.isAssignableFrom(clazz)) {
                return createStrategy(activity, type, ((Class<? extends BasePayStrategy>) clazz), callback);
            }
            else {
                throw new LilithSDKException(className + " is not a subclass of BasePayStrategy..");
            }
        }
        catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
        }

        return null;
    }

    public static BasePayStrategy createStrategy(Activity activity, PayType type, Class<? extends BasePayStrategy> clazz, PayCallback callback) {
        if (clazz == null) {
            return null;
        }

        BasePayStrategy strategy = null;

        try {
            // The constructor must be declared on the subclass itself with exactly these three
            // parameter types. setAccessible lets it be protected or private. A missing
            // constructor, or an exception inside it, is logged, and null is returned.
            Constructor<? extends BasePayStrategy> constructor = clazz.getDeclaredConstructor(Activity.class, PayType.class, PayCallback.class);
            constructor.setAccessible(true);
            strategy = constructor.newInstance(activity, type, callback);
        }
        catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
        }

        return strategy;
    }

    public BasePayStrategy(Activity activity, PayType type, PayCallback callback) {
        super(activity, type, callback);
    }

    /**
     * @param itemType 商品类型ITEM_TYPE_INAPP为一次性、ITEM_TYPE_SUBS为订阅
     */
    public final void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /**
     * 该方法必须返回一个安卓控件
     */
    public abstract View createPayView();

    public final View createPayButton() {
        return createPayView();
    }

    /**
     * Keeps the caller's map by reference and returns this so calls can be chained.
     */
    public BasePayStrategy setInitInfo(Map<String, String> initInfo) {
        this.initInfo = initInfo;
        return this;
    }

    public Map<String, String> getInitInfo() {
        return this.initInfo;
    }

    public Map<String, String> getPayInfo() {
        return payInfo;
    }

    public final void pay() {
        Map<String, String> payInfo = new HashMap<String, String>();
        // A null type is stored as the string "-1". Otherwise the numeric pay type is stored as
        // text, for example 2 becomes "2".
        payInfo.put("pay_type", (type == null) ? -1 + "" : type.getPayType() + "");

        // initInfo may be null. Then no context is added, and startPay also receives null.
        if (initInfo != null && initInfo.containsKey("context")) {
            payInfo.put("context", initInfo.get("context"));
        }

        UserSessionManager sessionManager = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        String notiUrl = sessionManager.getExtra("notify_url");

        // A null or empty notify URL is left out rather than stored as an empty value.
        if (!TextUtils.isEmpty(notiUrl)) {
            payInfo.put("notify_url", notiUrl);
        }

        // A new map is built on every pay() call, so getPayInfo returns the one from the latest
        // call.
        this.payInfo = payInfo;
        this.startPay(payInfo, initInfo);
    }

    public abstract void startPay(Map<String, String> payInfo, Map<String, String> initInfo);

    public void notifyPayResult(boolean successful, int productId, Map<String, String> productInfo) {
        Handler handler = new Handler(Looper.getMainLooper());
        // With no listener, the result is dropped silently. Otherwise productId and productInfo
        // are passed unchanged to the posted task, which runs on the main thread.
        if (successful) {
            if (listener != null) {
                handler.post(new BasePayCallbackTask(this, productId, productInfo));
            }
        }
        else {
            if (listener != null) {
                handler.post(new BasePayFailTask(this, productId, productInfo));
            }
        }
    }

    public static Object getCallback(BasePayStrategy element) {
        return element.listener;
    }

    public interface PayCallback {
        /**
         * 支付成功回调
         */
        void onPaySuccess(int productId, Map<String, String> productInfo, BasePayStrategy strategy);

        /**
         * 支付失败回调
         */
        void onPayFailure(int productId, Map<String, String> productInfo, BasePayStrategy strategy);
    }
}
