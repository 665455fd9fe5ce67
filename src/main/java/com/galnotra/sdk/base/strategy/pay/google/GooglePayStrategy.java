/*
 * Runs a Google-billing payment for one activity. The constructor fetches the GooglePayManager and
 * registers a PayActivityDelegate with SdkRuntime. startPay blocks a user whose isSafe() is false
 * by showing a dialog; otherwise it copies the parameters and queues a LaunchPurchaseTask on the
 * SDK worker handler. The tasks and callbacks in com.galnotra.sdk reach this strategy's private
 * state through the static accessors at the bottom, and start the purchase through payWithItem or
 * payWithItemId. notifyPayResult queues an ErrorHandlerTask on the main looper and then forwards
 * the result to the base class.
 */
package com.galnotra.sdk.base.strategy.pay.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.R;
import com.galnotra.sdk.ResourceUtil;
import com.galnotra.sdk.BillingClient;
import com.galnotra.sdk.CancelListener;
import com.galnotra.sdk.DialogCancelClickListener;
import com.galnotra.sdk.ErrorHandlerTask;
import com.galnotra.sdk.LaunchPurchaseTask;
import com.galnotra.sdk.LifeCycleObserver;
import com.galnotra.sdk.PayActivityDelegate;
import com.galnotra.sdk.Purchase;
import com.galnotra.sdk.PurchaseFinishedCallback;
import com.galnotra.sdk.PurchaseResultListener;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.SkuStore;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.pay.BasePayStrategy;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Google支付策略
 */
public class GooglePayStrategy extends BasePayStrategy {

    private static final String TAG = "GooglePayStrategy";

    /**
     * Reused across startPay calls and cleared only when a non-null payParams arrives. For
     * example, startPay({a=1}, {pay_item_id=x}) leaves {a=1, pay_item_id=x}, and a later
     * startPay(null, null) keeps both entries.
     */
    private final Map<String, String> payParams = new HashMap<>();
    private GooglePayManager payManager = null;
    private LifeCycleObserver payHandler;
    private final BillingClient.PayListener payListener = new PurchaseFinishedCallback(this);

    /**
     * Looks up the Google pay manager and registers a lifecycle listener for the calling activity.
     * @param activity the calling activity
     * @param payType specify the type of payment provide for this task
     * @param payCallback user-specified payment callbacks
     */
    protected GooglePayStrategy(final Activity activity, final PayType payType, final PayCallback payCallback) {
        super(activity, payType, payCallback);
        // A null manager is tolerated later: payByItemId returns false, and payByItem runs fail
        // and returns false.
        payManager = (GooglePayManager) SdkRuntime.getInstance().getManager(1);
        // Kept in payHandler so the tasks can reach it through getPayHandler.
        payHandler = new PayActivityDelegate(this, activity.getClass().getName());
        SdkRuntime.getInstance().addEventListener(payHandler, 1);
    }

    @Override
    public void startPay(Map<String, String> payParams, Map<String, String> itemParams) {

        //check user security
        final User currentUser = ((UserSessionManager)SdkRuntime.getInstance().getManager(0)).getUser();
        // Only a user who is present and not safe is blocked; when there is no user at all, the
        // purchase goes ahead.
        if (currentUser != null && !currentUser.isSafe()) {
            LogUtils.re(TAG,"current user cant do pay, because :" + currentUser.toString());
            // Both the confirm button and cancelling the dialog report back to this strategy
            // through their listeners. The early return means no launch task is queued.
            AlertDialog dialog = ResourceUtil.createAlertDialogBuilder(getActivity())
                    .setCancelable(true)
                    .setMessage(R.string.lilith_sdk_err_google_payment_not_safe)
                    .setNegativeButton(R.string.lilith_sdk_abroad_common_confirm,new DialogCancelClickListener(this))
                    .setOnCancelListener(new CancelListener(this))
                    .create();
            ResourceUtil.addShowListener(dialog,null);
            dialog.show();
            return;
        }

        if (payParams != null) {
            this.payParams.clear();
            this.payParams.putAll(payParams);
        }

        if (itemParams != null && itemParams.containsKey("pay_item_id")) {
            this.payParams.put("pay_item_id",itemParams.get("pay_item_id"));
        }

        // The purchase starts asynchronously, so startPay returns before any billing call is made.
        postPayCheck();
    }

    /**
     * Posts the purchase launch task to the SDK's worker handler.
     */
    private void postPayCheck() {
        SdkRuntime.getInstance().getThreadManager().getHandler().post(new LaunchPurchaseTask(this));
    }

    /**
     * Returns false without running fail when itemId is empty, the manager is null or the
     * inventory is null. A missing item is not checked here: getPurchase's result goes straight to
     * payByItem.
     */
    private boolean payByItemId(String itemId, BillingClient.PurchaseListener listener, Runnable succ, Runnable fail) {
        if (TextUtils.isEmpty(itemId) || payManager == null) {
            return false;
        }
        SkuStore invent = payManager.queryInventory(false,null);
        if (invent == null) {
            return false;
        }
        Purchase item = invent.getPurchase(itemId);
        return payByItem(item, listener, succ, fail);
    }

    /**
     * The caller's listener and both runnables are wrapped in one PurchaseResultListener. The
     * return value is whatever startPurchaseRequest reports, and getPayInfo comes from the base
     * strategy.
     */
    private boolean payByItem(Purchase item, BillingClient.PurchaseListener listener, Runnable succ, Runnable fail) {
        PurchaseResultListener payResultListener = new PurchaseResultListener(this, succ, listener, fail);
        if (payManager != null) {
            return payManager.startPurchaseRequest(item,getPayInfo(),payResultListener);
        } else {
            if (fail != null) {
                fail.run();
            }
            return false;
        }
    }

    @Override
    public void notifyPayResult(boolean success, int reason, Map<String,String> ext) {

        // The ErrorHandlerTask runs later on the main looper, not inside this call, while
        // super.notifyPayResult runs right away on the calling thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new ErrorHandlerTask(this, success, reason));

        super.notifyPayResult(success, reason, ext);
    }

    @Override
    public View createPayView() {
        // This strategy supplies no view of its own.
        return null;
    }

    // Accessors for the purchase tasks and callbacks of com.galnotra.sdk.
    public static GooglePayManager getPayManager(GooglePayStrategy strategy) {
        return strategy.payManager;
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller show up in the next launch.
     */
    public static Map<String, String> getPayParams(GooglePayStrategy strategy) {
        return strategy.payParams;
    }

    public static LifeCycleObserver getPayHandler(GooglePayStrategy strategy) {
        return strategy.payHandler;
    }

    public static BillingClient.PayListener getPayCallback(GooglePayStrategy strategy) {
        return strategy.payListener;
    }

    /** The item type set by PayActivity: 2 for a subscription. */
    public static int getItemType(GooglePayStrategy strategy) {
        return strategy.itemType;
    }

    public static PayType getPayType(GooglePayStrategy strategy) {
        return strategy.type;
    }

    public static boolean payWithItem(GooglePayStrategy strategy, Purchase item, BillingClient.PurchaseListener listener,
                                      Runnable succ, Runnable fail) {
        return strategy.payByItem(item, listener, succ, fail);
    }

    public static boolean payWithItemId(GooglePayStrategy strategy, String itemId, BillingClient.PurchaseListener listener,
                                        Runnable succ, Runnable fail) {
        return strategy.payByItemId(itemId, listener, succ, fail);
    }

    /**
     * Queues another LaunchPurchaseTask exactly as startPay does, but skips the user check and
     * leaves the parameters untouched.
     */
    public static void dispatchPayCheck(GooglePayStrategy strategy) {
        strategy.postPayCheck();
    }
}
