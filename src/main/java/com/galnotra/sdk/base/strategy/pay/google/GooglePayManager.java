/*
 * Manages Google Play billing for the SDK. scheduleInit posts GooglePayInitTask to the main
 * thread, and the client and its connected flag change only through the static accessors. The
 * client is used only while that flag is true: each use holds the read side of stateLock and
 * teardown holds the write side. startPurchaseRequest builds a server request from the signed
 * purchase data, the user's credentials and the price. consumeNext walks a purchase list one index
 * at a time and broadcasts the handled skus at the end. Purchases awaiting handling sit in a map
 * keyed by order id, which a PendingWorker thread reposts with a growing delay, while
 * subscriptions are never consumed and only have their tokens merged into a JSON set in shared
 * preferences.
 */
package com.galnotra.sdk.base.strategy.pay.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galnotra.sdk.BaseManager;
import com.galnotra.sdk.BillingClient;
import com.galnotra.sdk.ConsumeFilterTask;
import com.galnotra.sdk.ConsumeMultiTask;
import com.galnotra.sdk.GiftCardQueryListener;
import com.galnotra.sdk.GooglePayInitTask;
import com.galnotra.sdk.GooglePayQueryTask;
import com.galnotra.sdk.PayContext;
import com.galnotra.sdk.PayContextHelper;
import com.galnotra.sdk.PayRequestListener;
import com.galnotra.sdk.PurchaseRequestTask;
import com.galnotra.sdk.QueryPurchasesTask;
import com.galnotra.sdk.Purchase;
import com.galnotra.sdk.ActionRegistry;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.SkuDetails;
import com.galnotra.sdk.SkuStore;
import com.galnotra.sdk.BillingResult;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayManager extends BaseManager {
    private static final String TAG = "GooglePayManager";

    /**
     * Replaced or cleared only through setBillingClient and onDestroy; most callers reach it
     * through getConnectedClient rather than reading it directly.
     */
    private BillingClient billingClient;

    /**
     * Set only through setConnected; while false, getConnectedClient yields null and each client
     * operation below returns null or false without touching the client.
     */
    private boolean connected = false;
    /**
     * The read side is held around each use of the client, so several operations can run at once;
     * onDestroy takes the write side so the client is not disposed while one of them is still
     * using it.
     */
    private final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();

    {
        // Runs before any constructor body; the declaration below has no initializer of its own,
        // so this assignment is kept. The concurrent map lets the worker thread and the billing
        // tasks read and change it at the same time.
        pendingPurchases = new ConcurrentHashMap<String, Purchase>();
    }

    private Map<String, Purchase> pendingPurchases;

    /**
     * Created by the first reConsumePurchased action and kept for the life of the manager; null
     * until then.
     */
    private PendingWorker worker;

    @Override
    public void onCreate() {
        // Initialization is posted rather than run here, so right after onCreate the client is not
        // yet connected and calls return null or false.
        scheduleInit();
    }

    @Override
    public void onDestroy() {
        // The interrupt ends PendingWorker whether it is parked on the condition, in its timed
        // wait, or between the two, where the loop test sees the flag.
        if (worker != null && !worker.isInterrupted()) {
            worker.interrupt();
        }
        // Taking the write lock waits for every read-locked call to finish before the client is
        // disposed.
        stateLock.writeLock().lock();
        LogUtils.d(TAG, "write locked...");
        try {
            // dispose is called only if the client was connected; the field is cleared either way.
            BillingClient tmp = getConnectedClient();
            if (tmp != null) {
                tmp.dispose();
            }
            this.billingClient = null;
        } finally {
            stateLock.writeLock().unlock();
            LogUtils.d(TAG, "write unlocked...");
        }
    }

    /**
     * Consumes the owned purchases of the given products on a background thread.
     */
    public void consumePurchased(String[] productIds, String[] skuTypes) {
        // Runs asynchronously on the worker handler, so nothing has been consumed when this method
        // returns.
        SdkRuntime.getInstance().getThreadManager().getWorkerHandler().post(new GooglePayQueryTask(this, productIds, skuTypes));
    }

    public void scheduleInit() {
        // Creates a new Handler on the main looper on each call; calling it again posts another
        // init task.
        new Handler(Looper.getMainLooper()).post(new GooglePayInitTask(this));
    }

    /**
     * Returns the billing client only once it is connected.
     */
    private BillingClient getConnectedClient() {
        if (connected) {
            return this.billingClient;
        }
        return null;
    }

    /**
     * Returns null both when no connected client exists and when the client call throws, so
     * callers cannot tell the two apart.
     */
    public SkuStore queryInventory(boolean querySkuDetails, List<String> moreItemSkus) {
        stateLock.readLock().lock();
        LogUtils.d(TAG, "read locked...");
        try {
            BillingClient tmp = getConnectedClient();
            if (tmp == null) {
                return null;
            }
            return tmp.queryInventory(querySkuDetails, moreItemSkus);
        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            stateLock.readLock().unlock();
            LogUtils.d(TAG, "read unlocked...");
        }
        return null;
    }

    /**
     * Consumes one purchase; subscriptions are only recorded, not consumed.
     */
    public boolean consumeItem(final Purchase itemInfo, final BillingClient.PurchaseListener listener) {
        if (itemInfo == null) {
            return false;
        }
        // Subscriptions are not sent to the client: their tokens are merged into the reported set
        // and the listener is told of success with code 0 at once, on the calling thread.
        if (isSubscription(itemInfo)) {
            new SubscriptionCollector().addIfSubscription(itemInfo).saveSubscriptionIds();
            if (listener != null) {
                listener.onConsumeFinished(itemInfo, new BillingResult(0, ""));
            }
            return true;
        }
        stateLock.readLock().lock();
        LogUtils.d(TAG, "read locked...");
        try {
            BillingClient tmp = getConnectedClient();
            if (tmp == null) {
                return false;
            }
            // A true return means the consume request was handed to the client; its outcome
            // arrives later through the listener.
            tmp.consume(itemInfo, listener);
        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
            return false;
        } finally {
            stateLock.readLock().unlock();
            LogUtils.d(TAG, "read unlocked...");
        }
        return true;
    }

    /**
     * Consumes several purchases; subscriptions are only recorded, not consumed.
     */
    public boolean consumeItems(final List<Purchase> items, final BillingClient.ConsumeListener listener) {
        if (items == null) {
            return false;
        }
        // Null entries are dropped; the rest are split into subscriptions and items to consume.
        final List<Purchase> actualItems = new ArrayList<Purchase>();
        final List<Purchase> subscriptions = new ArrayList<Purchase>();
        final GooglePayManager.SubscriptionCollector collector = new GooglePayManager.SubscriptionCollector();
        for (Purchase itemInfo : items) {
            if (itemInfo != null) {
                if (isSubscription(itemInfo)) {
                    collector.addIfSubscription(itemInfo);
                } else {
                    actualItems.add(itemInfo);
                }
            }
        }
        subscriptions.addAll(collector.getPurchases());
        // Subscriptions are reported first in a callback of their own, with one code-0 result per
        // purchase. With three items, one of them a subscription, the listener gets one call for
        // that subscription and the other two go to consumeMultiple, so it can be called twice for
        // a single request.
        if (!subscriptions.isEmpty()) {
            collector.saveSubscriptionIds();
            List<BillingResult> rs = new ArrayList<BillingResult>();
            for (int i = 0, m = subscriptions.size(); i < m; ++i) {
                rs.add(new BillingResult(0, ""));
            }
            if (listener != null) {
                listener.onConsumeMultiFinished(subscriptions, rs);
            }
        }
        // Only subscriptions, or nothing, were given: returns true without needing a connected
        // client.
        if (actualItems.isEmpty()) {
            return true;
        }
        stateLock.readLock().lock();
        LogUtils.d(TAG, "read locked...");
        try {
            BillingClient tmp = getConnectedClient();
            if (tmp == null) {
                return false;
            }
            tmp.consumeMultiple(actualItems, listener);
        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
            return false;
        } finally {
            stateLock.readLock().unlock();
            LogUtils.d(TAG, "read unlocked...");
        }
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        stateLock.readLock().lock();
        LogUtils.d(TAG, "read locked...");
        try {
            BillingClient tmp = getConnectedClient();
            if (tmp == null) {
                return false;
            }
            return tmp.handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            stateLock.readLock().unlock();
            LogUtils.d(TAG, "read unlocked...");
        }
        return false;
    }

    boolean launchInAppPurchase(final Activity activity, final String productId,
                                final int requestCode, final BillingClient.PayListener listener,
                                final String developerPayload) {
        // Shortcut that fixes the item type to "inapp".
        return launchPurchaseFlow(activity, productId, "inapp", requestCode, listener, developerPayload);
    }

    public boolean launchPurchaseFlow(final Activity activity, final String sku, final String itemType,
                                      final int requestCode, final BillingClient.PayListener listener, final String extraData) {
        stateLock.readLock().lock();
        LogUtils.d(TAG, "read locked...");
        try {
            BillingClient tmp = getConnectedClient();
            if (tmp == null) {
                return false;
            }
            // "subs" uses the client's subscription flow, which takes no item type; every other
            // type, "inapp" included, goes to the general flow.
            if ("subs".equals(itemType)) {
                tmp.launchSubscriptionPurchaseFlow(activity, sku, requestCode, listener, extraData);
            } else {
                tmp.launchPurchaseFlow(activity, sku, itemType, requestCode, listener, extraData);
            }

        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
            return false;
        } finally {
            stateLock.readLock().unlock();
            LogUtils.d(TAG, "read unlocked...");
        }
        // True means the flow was launched, not that the purchase finished; the result comes
        // through listener.
        return true;
    }

    public void addPending(final Purchase itemInfo) {
        if (itemInfo == null) {
            return;
        }
        // The map is keyed by order id, so adding the same purchase again replaces the entry
        // instead of duplicating it. removePending expects that same order id.
        pendingPurchases.put(itemInfo.getOrderId(), itemInfo);
    }

    /**
     * Takes the order id that addPending used as key; an unknown id is ignored.
     */
    public void removePending(final String itemId) {
        pendingPurchases.remove(itemId);
    }

    @Override
    public Object invoke(String action, Object... params) {

        // String actions from outside the class; unknown actions, and queryItems without a
        // String[] first parameter, fall through to BaseManager.invoke.
        if ("reConsumePurchased".equals(action)) {
            // Starts the worker the first time; later calls reset its backoff and end its timed
            // wait.
            startWorker();
            return null;
        } else if ("queryItems".equals(action)) {
            if (params == null || params.length <= 0 || !(params[0] instanceof String[])) {
                return super.invoke(action, params);
            }
            return querySkuItems((String[]) params[0]);
        } else if ("getUnHandledTransactions".equals(action)) {
            // Returns a copy of the pending order ids, so the caller can keep it while the map
            // changes.
            return getUnhandledIds();
        } else if ("resetWorker".equals(action)) {
            wakeWorker();
            return null;
        } else if ("consumePurchased".equals(action)) {
            if (params != null && params.length > 0) {
                // The first parameter holds the product ids and the second their sku types, both
                // as String[].
                consumePurchased((String[]) params[0], (String[]) params[1]);
            }
            return null;
        } else if ("refreshUnHandledPurchase".equals(action)) {
            postRefresh(true);
            return null;
        }
        return super.invoke(action, params);
    }

    /**
     * postConsume is handed to QueryPurchasesTask, which runs on the worker handler.
     */
    private void postRefresh(boolean postConsume) {
        SdkRuntime.getInstance().getThreadManager().getWorkerHandler().post(new QueryPurchasesTask(this, postConsume));
    }

    private void startWorker() {
        if (worker == null) {
            worker = new PendingWorker();
            worker.start();
        } else {
            worker.reset();
        }
    }

    /**
     * Does nothing if reConsumePurchased has never started the worker.
     */
    private void wakeWorker() {
        if (worker != null) {
            worker.reset();
        }
    }

    /**
     * Retries the pending purchases with a growing delay while there are any.
     */
    public final class PendingWorker extends Thread {

        /**
         * Backoff doubles after each round and is capped: 300000, 600000, 1200000, 1200000 ms and
         * so on.
         */
        private static final long MIN_BACKOFF_MS = 300000L;// 300s = 5 mins
        private static final long MAX_BACKOFF_MS = 1200000L;

        /**
         * Volatile because reset is called from other threads while run reads and doubles it.
         */
        private volatile long backoffMs = MIN_BACKOFF_MS;

        private PendingWorker() {}

        /**
         * notifyAll on the worker's own monitor ends the timed wait in run; it does not signal
         * workerReady, which wakeWaiters does. A reset during the timed wait sets 300000, and the
         * doubling right after makes the next wait 600000.
         */
        private void reset() {
            backoffMs = MIN_BACKOFF_MS;
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                // With nothing pending the thread parks on workerReady until wakeWaiters signals,
                // then starts again from the smallest backoff.
                if (pendingPurchases.isEmpty()) {
                    workerLock.lock();
                    try {
                        workerReady.await();
                    } catch (InterruptedException e) {
                        // Interrupted by onDestroy: the worker ends.
                        return;
                    } finally {
                        workerLock.unlock();
                    }
                    backoffMs = MIN_BACKOFF_MS;
                }
                // The wait can end with the queue still empty, for example after a signal with
                // nothing added. In that case the loop checks again instead of posting
                // an empty resume.
                if (pendingPurchases.isEmpty()) {
                    continue;
                }
                LogUtils.d(TAG, "resuming unhandled transactions, size = " + pendingPurchases.size());
                // ConsumeMultiTask does the actual retry on the worker handler; this thread only
                // paces it.
                SdkRuntime.getInstance().getThreadManager().getWorkerHandler().post(new ConsumeMultiTask(GooglePayManager.this));
                // Timed wait on the same monitor that reset notifies, so whichever comes first, a
                // reset or the timeout, ends it.
                synchronized (this) {
                    try {
                        wait(backoffMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                backoffMs = Math.min(backoffMs * 2, MAX_BACKOFF_MS);
            }
        }
    }

    /**
     * Lock and condition for the worker's idle wait while no purchase is pending.
     */
    private final Lock workerLock = new ReentrantLock();
    private final Condition workerReady = workerLock.newCondition();

    /**
     * Signalling a Condition requires holding its lock, hence the lock around signalAll; a signal
     * sent while no worker is waiting is not remembered.
     */
    public void wakeWaiters() {
        workerLock.lock();
        try {
            workerReady.signalAll();
        } finally {
            workerLock.unlock();
        }
    }

    /**
     * Collects subscription purchases and adds their ids to the reported set.
     */
    static final class SubscriptionCollector {

        /**
         * Holds only purchases whose item type is "subs", in the order added.
         */
        private final List<Purchase> purchases = new ArrayList<Purchase>();

        List<Purchase> getPurchases() {
            return purchases;
        }

        SubscriptionCollector addIfSubscription(Purchase itemInfo) {
            if (isSubscription(itemInfo)) {
                this.purchases.add(itemInfo);
            }
            return this;
        }

        /**
         * Merges the stored set with the new tokens, so each save keeps the earlier entries;
         * purchases without a token are skipped. The stored ids are purchase tokens, not order
         * ids.
         */
        void saveSubscriptionIds() {
            final Set<String> ids = new HashSet<String>();
            final Set<String> existedIds = loadReportedSet();
            if (existedIds != null) {
                ids.addAll(existedIds);
            }
            for (Purchase itemInfo : purchases) {
                if (itemInfo == null || itemInfo.getToken() == null) {
                    continue;
                }
                ids.add(itemInfo.getToken());
            }
            saveReportedSet(ids);
        }

    }

    /**
     * Broadcasts that the purchase was handled successfully.
     */
    public void broadcastSuccess(Purchase itemId) {

        if (itemId == null) {
            return;
        }
        // The intent action is the SDK package name; the extras carry the purchase's sku and a
        // price of 0, and differ from broadcastFailure only in the success flag.
        Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(SdkRuntime.getInstance().getContext()));
        intent.putExtra("type", 5);
        intent.putExtra("success", true);
        intent.putExtra("price", 0);
        intent.putExtra("item_id", itemId.getSku());
        intent.putExtra("pay_type", PayType.TYPE_GOOGLE);
        SdkRuntime.getInstance().sendBroadcast(intent);

    }

    /**
     * Broadcasts that handling the purchase failed.
     */
    public void broadcastFailure(Purchase itemId) {

        if (itemId == null) {
            return;
        }
        Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(SdkRuntime.getInstance().getContext()));
        intent.putExtra("type", 5);
        intent.putExtra("success", false);
        intent.putExtra("price", 0);
        intent.putExtra("item_id", itemId.getSku());
        intent.putExtra("pay_type", PayType.TYPE_GOOGLE);
        SdkRuntime.getInstance().sendBroadcast(intent);

    }

    private static final boolean isSubscription(final Purchase itemInfo) {
        if (itemInfo == null) {
            return false;
        }
        // A purchase counts as a subscription only when its item type is exactly "subs"; null is
        // not one.
        return "subs".equals(itemInfo.getItemType());
    }

    /**
     * Returns an empty list, never null, when nothing is found; details keep the order of
     * goodsIds, and empty or unknown ids are left out. It checks the billingClient field itself
     * rather than connected, and takes no lock.
     */
    private ArrayList<SkuDetails> querySkuItems(String[] goodsIds) {
        ArrayList<SkuDetails> skuItems = new ArrayList<SkuDetails>();
        if (goodsIds != null && goodsIds.length > 0 && billingClient != null) {
            SkuStore skuStore;
            try {
                // true asks for the sku details of the listed ids; a query that throws is treated
                // as no result.
                skuStore = billingClient.queryInventory(true, Arrays.asList(goodsIds));
            } catch (Exception e) {
                e.printStackTrace();
                skuStore = null;
            }
            if (skuStore != null) {
                for (String sku : goodsIds) {
                    if (TextUtils.isEmpty(sku)) {
                        continue;
                    }
                    final SkuDetails detail = skuStore.getSkuDetails(sku);
                    if (detail != null) {
                        skuItems.add(detail);
                    }
                }
            }
        }
        return skuItems;
    }

    private List<String> getUnhandledIds() {
        return new ArrayList<String>(this.pendingPurchases.keySet());
    }

    /**
     * Returns false and reports to the listener with code -1 for a missing purchase or missing
     * signed data, and with -3 when no user is logged in; true means the request was posted, not
     * that the server accepted it. originParams must not be null.
     */
    boolean startPurchaseRequest(Purchase itemInfo, Map<String, String> originParams, PayRequestListener listener) {
        if (itemInfo == null) {
            if (listener != null) {
                listener.handleResult(itemInfo, null, null, false, -1, null);
            }
            return false;
        }
        final String originalJson = itemInfo.getOriginalJson();
        final String signature = itemInfo.getSignature();
        if (TextUtils.isEmpty(originalJson) || TextUtils.isEmpty(signature)) {
            if (listener != null) {
                listener.handleResult(itemInfo, null, null, false, -1, null);
            }
            return false;
        }
        final Map<String, String> params = new HashMap<String, String>();
        // developer_payload is kept out of the server params; its value is used below as context
        // only when the purchase has no payload of its own.
        for (Map.Entry<String, String> param : originParams.entrySet()) {
            if (param.getKey() == "developer_payload") {
                continue;
            }
            params.put(param.getKey(), param.getValue());
        }
        UserSessionManager userSessionManager = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        final User user = userSessionManager.getUser();
        if (user == null) {
            if (listener != null) {
                listener.handleResult(itemInfo, params, null, false, -3, null);
            }
            return false;
        }
        params.put("app_uid", "" + user.getAppUid());
        params.put("app_token", user.getAppToken());
        SdkRuntime.getInstance().fillBaseParams(params);
        String payloadStr = itemInfo.getDeveloperPayload();
        // Without a purchase payload, context comes from the caller's developer_payload and
        // notify_url from the session; with one, both are parsed from it, and a value that is
        // empty or fails to parse is simply not set.
        if (TextUtils.isEmpty(payloadStr)) {
            params.put("context", originParams.get("developer_payload"));
            String notifyUrl = userSessionManager.getExtra("notify_url");
            if (!TextUtils.isEmpty(notifyUrl)) {
                params.put("notify_url", notifyUrl);
            }
        } else {
            PayContext context = PayContextHelper.parseContext(payloadStr);
            if (context != null) {
                if (!TextUtils.isEmpty(context.getContext())) {
                    params.put("context", context.getContext());
                }
                if (!TextUtils.isEmpty(context.getNotifyUrl())) {
                    params.put("notify_url", context.getNotifyUrl());
                }
            }
        }

        params.put("sign_data", originalJson);
        params.put("sign", signature);
        params.put("is_sub", isSubscription(itemInfo) ? "1" : "0");
        params.put("plat_type", "1");
        // amount and currency, taken from the sku details
        String productJson = null;
        List<String> goodsIds = new ArrayList<String>();
        goodsIds.add(itemInfo.getSku());
        // Queries the details of this one sku; with no client or no details, amount and currency
        // are left out.
        List<SkuDetails> goods = querySkuItems(goodsIds.toArray(new String[goodsIds.size()]));
        if (goods != null && goods.size() > 0) {
            productJson = goods.get(0).getJson();
        }
        if (productJson != null) {
            try {
                JSONObject object = new JSONObject(productJson);
                String priceAmountStr = object.getString("price_amount_micros");
                String priceCurrencyStr = object.getString("price_currency_code");
                if (!TextUtils.isEmpty(priceAmountStr) && !TextUtils.isEmpty(priceCurrencyStr)) {
                    long priceAmount = Long.parseLong(priceAmountStr);
                    // price_amount_micros is in millionths of the currency unit, so dividing by
                    // 10000 gives hundredths: 4990000 becomes 499, and integer division drops any
                    // remainder. A missing key or an unparsable number is caught and skips both
                    // fields.
                    priceAmount /= 10000;
                    params.put("amount", String.valueOf(priceAmount));
                    params.put("currency", priceCurrencyStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String android_id = DeviceUtils.getAndroidId(SdkRuntime.getInstance().getContext());
        if (!TextUtils.isEmpty(android_id)) {
            params.put("device_id2", android_id);
        }

        // The listener receives the final params and the purchase before the task is posted, so it
        // already holds them when the result comes back.
        if (listener != null) {
            listener.setParams(params);
            listener.setPurchase(itemInfo);
        }
        // Runs on the network handler, off the calling thread.
        SdkRuntime.getInstance().getThreadManager().getNetworkHandler().post(new PurchaseRequestTask(this, params, listener));
        return true;
    }

    private void dispatchPending(BillingClient.ConsumeListener listener) {
        final List<Purchase> all = new ArrayList<Purchase>();
        // Takes a snapshot of the pending purchases, so later changes to the map do not affect
        // this list.
        if (!pendingPurchases.isEmpty()) {
            for (String key : pendingPurchases.keySet()) {
                all.add(pendingPurchases.get(key));
            }
        }
        // Nothing pending: the listener gets null lists, the same signal consumeNext gives for
        // empty input.
        if (all.isEmpty()) {
            if (listener != null) {
                listener.onConsumeMultiFinished(null, null);
            }
            return;
        }
        // Each chain starts at index 0 with fresh, empty tracking collections that every step
        // shares.
        consumeNext(all, new HashSet<String>(), new ArrayList<String>(), new ArrayList<String>(), 0, listener, null);
    }

    private void consumeSkus(BillingClient.ConsumeListener listener, String[] skus, String[] skuTypes) {
        final List<Purchase> all = new ArrayList<Purchase>();
        if (skus != null && skus.length > 0) {
            try {
                // Only purchases are read, no details; a sku with no owned purchase is dropped. If
                // the query gives null or throws, collecting stops and whatever was found so far
                // is kept.
                SkuStore skuStore = queryInventory(false, null);
                for (String sku : skus) {
                    Purchase purchase = skuStore.getPurchase(sku);
                    if (purchase != null) {
                        all.add(purchase);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (all.isEmpty()) {
            if (listener != null) {
                listener.onConsumeMultiFinished(null, null);
            }
            return;
        }
        consumeNext(all, new HashSet<String>(), new ArrayList<String>(), new ArrayList<String>(), 0, listener, skuTypes);
    }


    /**
     * Sends the purchase at index to the server; once all are done, broadcasts the handled skus
     * and posts the final filtering task.
     */
    private void consumeNext(final List<Purchase> all,
                             final Set<String> dispatchedSet, final List<String> processedGoods, final List<String> iapProcessedGoods,
                             int index, final BillingClient.ConsumeListener listener, String[] skuTypes) {
        // Valid indexes run from 0 to all.size() inclusive; the last value is the completion step,
        // not a purchase.
        if (all == null || all.isEmpty() || index < 0 || index > all.size()) {
            if (listener != null) {
                listener.onConsumeMultiFinished(null, null);
            }
            return;
        }
        if (index < all.size()) {
            final Purchase item = all.get(index);
            // The listener is given the shared collections, the list and this index; this call
            // returns once the request is posted and does not start the next index itself.
            final GiftCardQueryListener giftQueryListener = new GiftCardQueryListener(this,
                    processedGoods, iapProcessedGoods, dispatchedSet, all, index, listener, skuTypes);
            Map<String, String> params = new HashMap<>();
            if (skuTypes != null && skuTypes.length > 0) {
                // skuTypes is read at the same index as all, and the value is sent as
                // developer_payload.
                params.put("developer_payload", skuTypes[index]);
            }
            params.put("pay_type", "" + PayType.TYPE_GOOGLE.getPayType());
            startPurchaseRequest(item, params, giftQueryListener);
        } else if (index == all.size()) {
            // Completion step: skus in processedGoods are broadcast with type 19 and those in
            // iapProcessedGoods with type 20, each only when non-empty, and then ConsumeFilterTask
            // gets the whole list and dispatchedSet on the callback handler.
            if (processedGoods != null && processedGoods.size() > 0) {
                Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(SdkRuntime.getInstance().getContext()));
                intent.putExtra("type", 19);
                String[] goodsArray = new String[processedGoods.size()];
                intent.putExtra("goods_skus", processedGoods.toArray(goodsArray));
                SdkRuntime.getInstance().getContext().sendBroadcast(intent);
            }
            if (iapProcessedGoods != null && iapProcessedGoods.size() > 0) {
                Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(SdkRuntime.getInstance().getContext()));
                intent.putExtra("type", 20);
                String[] goodsArray = new String[iapProcessedGoods.size()];
                intent.putExtra("goods_skus", iapProcessedGoods.toArray(goodsArray));
                SdkRuntime.getInstance().getContext().sendBroadcast(intent);
            }
            SdkRuntime.getInstance().getThreadManager().getCallbackHandler().post(new ConsumeFilterTask(this, all, dispatchedSet, listener));
        }
    }

    /**
     * True when no timestamp is stored or the last save is more than 86400000 ms (24 hours) old;
     * after a save at time T, it turns true from T plus 86400001 ms.
     */
    private static boolean hasNotReportedToday() {
        final SharedPreferences subscriptionsPrefs = SdkRuntime.getInstance().getSharedPreferences(ActionRegistry.PrefKeys.subscriptionsKey,
                Context.MODE_PRIVATE);
        if (subscriptionsPrefs.contains("record_timestamp")) {
            long recordTimestamp = subscriptionsPrefs.getLong("record_timestamp", 0);
            LogUtils.d(TAG, "last reported timestamp is " + recordTimestamp);
            return (System.currentTimeMillis() - recordTimestamp) > 24 * 60 * 60 * 1000;
        }
        return true;
    }

    /**
     * Never returns null: a missing key or malformed JSON gives an empty set, and null entries are
     * skipped.
     */
    private static Set<String> loadReportedSet() {
        final SharedPreferences subscriptionsPrefs = SdkRuntime.getInstance().getSharedPreferences(ActionRegistry.PrefKeys.subscriptionsKey,
                Context.MODE_PRIVATE);
        final Set<String> ids = new HashSet<String>();
        if (subscriptionsPrefs.contains("record_set")) {
            final String recordSetStr = subscriptionsPrefs.getString("record_set", null);
            if (recordSetStr != null) {
                try {
                    final JSONArray set = new JSONArray(recordSetStr);
                    String _id;
                    for (int i = 0, m = set.length(); i < m; ++i) {
                        _id = set.optString(i, null);
                        if (_id != null) {
                            ids.add(_id);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return ids;
    }

    private static void saveReportedSet(Set<String> ids) {
        // An empty set writes nothing, so the timestamp is not refreshed either.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        final JSONArray jsonArray = new JSONArray();
        for (String id : ids) {
            if (id != null) {
                jsonArray.put(id);
            }
        }

        // The set and its timestamp are written together in one synchronous commit, so
        // hasNotReportedToday measures from the last save of a non-empty set.
        SdkRuntime.getInstance().getSharedPreferences(ActionRegistry.PrefKeys.subscriptionsKey,
                Context.MODE_PRIVATE).edit().putString("record_set", jsonArray.toString())
                .putLong("record_timestamp", System.currentTimeMillis()).commit();
    }

    // Accessors for the billing tasks and listeners of com.galnotra.sdk.
    public static ReentrantReadWriteLock getStateLock(GooglePayManager manager) {
        // Hands out the same lock the manager uses, so outside code can hold its read or write
        // side around the client.
        return manager.stateLock;
    }

    /**
     * The only place connected changes; getConnectedClient and every client operation depend on
     * it.
     */
    public static void setConnected(GooglePayManager manager, boolean connected) {
        manager.connected = connected;
    }

    public static BillingClient getBillingClient(GooglePayManager manager) {
        return manager.billingClient;
    }

    public static void setBillingClient(GooglePayManager manager, BillingClient client) {
        manager.billingClient = client;
    }

    public static Map<String, Purchase> getPendingMap(GooglePayManager manager) {
        return manager.pendingPurchases;
    }

    public static void refreshUnhandled(GooglePayManager manager, boolean postConsume) {
        manager.postRefresh(postConsume);
    }

    public static Set<String> getReportedSet() {
        return loadReportedSet();
    }

    public static boolean shouldReport() {
        return hasNotReportedToday();
    }

    public static boolean isSubscriptionItem(Purchase purchase) {
        return isSubscription(purchase);
    }

    public static void dispatchPendingOf(GooglePayManager manager, BillingClient.ConsumeListener listener) {
        manager.dispatchPending(listener);
    }

    public static void consumeSkusOf(GooglePayManager manager, BillingClient.ConsumeListener listener, String[] skus,
                                     String[] skuTypes) {
        manager.consumeSkus(listener, skus, skuTypes);
    }

    public static void consumeNextOf(GooglePayManager manager, List<Purchase> all, Set<String> dispatchedSet,
                                     List<String> processedGoods, List<String> iapProcessedGoods, int index,
                                     BillingClient.ConsumeListener listener, String[] skuTypes) {
        manager.consumeNext(all, dispatchedSet, processedGoods, iapProcessedGoods, index, listener, skuTypes);
    }
}
