/*
 * Wraps the Play Store billing service in one object that the payment code owns. startSetup binds
 * the service and must finish before anything else works, because every request goes through
 * requireService and fails with RESULT_BILLING_UNAVAILABLE while no binder is held. Inventory
 * queries block their caller, while consume and consumeMultiple run on a new thread and post back
 * through mainHandler. A purchase spans two calls: launchPurchaseFlow records the request code,
 * item type and listener, and the host activity must forward its onActivityResult to
 * handleActivityResult to finish it.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing (version 3) over the Play Store's billing service: setup, inventory,
 * purchase flow and consumption. Listeners are called on the main thread.
 */
public class BillingClient {
    /**
     * The non-negative codes are the store's own responses. The negative ones are produced
     * locally, for failures that never reached the store or whose reply could not be used.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int ERROR_REMOTE_EXCEPTION = -1001;
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_USER_CANCELLED = -1005;
    public static final int ERROR_MISSING_TOKEN = -1007;
    public static final int ERROR_INVALID_CONSUMPTION = -1010;

    private static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface PayHelperSetupCallback {
        void onSetupFinished(BillingResult result);
    }

    public interface PayListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface PurchaseListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface ConsumeListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private String tag = "BillingClient";

    /**
     * Written by the binder callbacks on the main thread and read by consume threads and
     * queryInventory callers. volatile makes each thread see the latest value.
     */
    private volatile IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Set only when setup succeeds; until then queryInventory skips subscriptions entirely.
     */
    private boolean subscriptionsSupported;

    /**
     * State of the pending purchase: launchPurchaseFlow writes these fields, and
     * handleActivityResult reads them and clears the listener. Only one purchase is tracked at a
     * time, so a second launch replaces the first's values.
     */
    private int purchaseRequestCode;
    private String purchaseItemType;
    private PayListener purchaseListener;

    public BillingClient(Context context, boolean debug) {
        // Keeps the application context, so the service binding is not tied to one activity and
        // dispose unbinds through the same context.
        this.context = context.getApplicationContext();
        this.debug = debug;
    }

    /**
     * Turns debug logging on or off under the given log tag.
     */
    public void init(boolean debug, String tag) {
        this.debug = debug;
        this.tag = tag;
    }

    /**
     * Binds the Play Store's billing service and checks that in-app billing is supported.
     */
    public void startSetup(final PayHelperSetupCallback callback) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult result;
                try {
                    String packageName = context.getPackageName();
                    // asInterface can return null for a null binder. That case reports billing as
                    // unavailable instead of throwing.
                    int response = service == null ? RESULT_BILLING_UNAVAILABLE
                            : service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != RESULT_OK) {
                        result = new BillingResult(response, "in-app billing not supported");
                    } else {
                        // Subscriptions are checked only once in-app support is confirmed. A
                        // refusal here does not fail setup; it only limits queryInventory to
                        // in-app items.
                        subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == RESULT_OK;
                        result = new BillingResult(RESULT_OK, "setup successful");
                    }
                } catch (RemoteException e) {
                    result = new BillingResult(ERROR_REMOTE_EXCEPTION, "remote exception during setup");
                }
                log("setup finished: " + result);
                if (callback != null) {
                    callback.onSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The store process went away, so later calls fail in requireService. If the
                // system reconnects, onServiceConnected runs again, which also calls the setup
                // callback a second time.
                service = null;
            }
        };
        // Setting the package makes the bind explicit and limits it to the Play Store app; newer
        // Android versions reject implicit service intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            // A false return or a SecurityException means no connection will arrive. The callback
            // is then told at once, on the caller's thread.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            LogUtils.w(tag, "warning:", e);
        }
        if (!bound) {
            // Cleared so that dispose doesn't unbind a connection that was never bound.
            connection = null;
            if (callback != null) {
                callback.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "billing service unavailable on device"));
            }
        }
    }

    public void dispose() {
        if (connection != null) {
            // Unbinds only when a bind succeeded. Clearing purchaseListener drops any pending
            // purchase, so a late handleActivityResult returns false.
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        purchaseListener = null;
    }

    /**
     * Owned purchases of both item types, and when querySkuDetails is set the details of the owned
     * items and of moreItemSkus. Blocks on the billing service: call it off the main thread.
     */
    public SkuStore queryInventory(boolean querySkuDetails, List<String> moreItemSkus) throws PayResultException {
        SkuStore inventory = new SkuStore();
        // In-app purchases are fetched first so querySkuDetails can add details for the SKUs just
        // found. The same order repeats for subscriptions.
        queryPurchases(inventory, ITEM_TYPE_INAPP);
        if (querySkuDetails) {
            querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
        }
        if (subscriptionsSupported) {
            queryPurchases(inventory, ITEM_TYPE_SUBS);
            if (querySkuDetails) {
                querySkuDetails(inventory, ITEM_TYPE_SUBS, moreItemSkus);
            }
        }
        return inventory;
    }

    private void queryPurchases(SkuStore inventory, String itemType) throws PayResultException {
        IInAppBillingService billing = requireService();
        // A null token asks for the first page. Each reply may carry a token for the next page,
        // and the loop stops when that token is null or empty.
        String continuation = null;
        try {
            do {
                Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), itemType, continuation);
                // A bundle without RESPONSE_CODE counts as ERROR_BAD_RESPONSE, not as success.
                int response = owned.getInt("RESPONSE_CODE", ERROR_BAD_RESPONSE);
                if (response != RESULT_OK) {
                    throw new PayResultException(response, "error refreshing inventory");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Entries are paired by index, so lists of different lengths are rejected whole
                // rather than matching data with the wrong signature.
                if (data == null || signatures == null || data.size() != signatures.size()) {
                    throw new PayResultException(ERROR_BAD_RESPONSE, "bad purchase list");
                }
                for (int i = 0; i < data.size(); i++) {
                    // A JSON parse failure in any entry ends the whole query with
                    // ERROR_BAD_RESPONSE, through the catch below.
                    inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
                }
                continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuation != null && continuation.length() > 0);
        } catch (RemoteException e) {
            throw new PayResultException(ERROR_REMOTE_EXCEPTION, "remote exception while refreshing inventory", e);
        } catch (JSONException e) {
            throw new PayResultException(ERROR_BAD_RESPONSE, "bad purchase data", e);
        }
    }

    private void querySkuDetails(SkuStore inventory, String itemType, List<String> moreSkus) throws PayResultException {
        // Starts from the SKUs already owned of this type, then adds moreSkus without duplicates.
        // For example, owned [a] plus more [a, b] queries [a, b].
        ArrayList<String> skus = new ArrayList<String>(inventory.listPurchaseIdsByType(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask about, no service call is made, so a disconnected service doesn't
        // cause an error here.
        if (skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        try {
            Bundle details = requireService().getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
            int response = details.getInt("RESPONSE_CODE", ERROR_BAD_RESPONSE);
            if (response != RESULT_OK) {
                throw new PayResultException(response, "error querying sku details");
            }
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            // A missing DETAILS_LIST alongside an OK response is treated as no details, not as an
            // error.
            if (list != null) {
                for (String json : list) {
                    inventory.addSkuDetails(new SkuDetails(itemType, json));
                }
            }
        } catch (RemoteException e) {
            throw new PayResultException(ERROR_REMOTE_EXCEPTION, "remote exception while querying sku details", e);
        } catch (JSONException e) {
            throw new PayResultException(ERROR_BAD_RESPONSE, "bad sku details", e);
        }
    }

    public void consume(final Purchase purchase, final PurchaseListener listener) {
        // consumeNow blocks on the service, so each request gets its own thread, and the result is
        // posted back to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BillingResult result = consumeNow(purchase);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        }).start();
    }

    public void consumeMultiple(final List<Purchase> purchases, final ConsumeListener listener) {
        // Copied before the thread starts, so later changes to the caller's list don't affect what
        // is consumed or reported. The results line up with this copy by index.
        final List<Purchase> consumed = new ArrayList<Purchase>(purchases);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<BillingResult> results = new ArrayList<BillingResult>();
                for (Purchase purchase : consumed) {
                    // Each purchase is tried even after an earlier one fails; a failure only shows
                    // in that purchase's result.
                    results.add(consumeNow(purchase));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConsumeMultiFinished(consumed, results);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Never throws. Every failure, including a missing service, becomes a BillingResult, so both
     * consume paths can report it per purchase.
     */
    private BillingResult consumeNow(Purchase purchase) {
        // Only in-app items can be consumed, so any other type is refused locally without a
        // service call.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new BillingResult(ERROR_INVALID_CONSUMPTION, "items of type " + purchase.getItemType() + " can't be consumed");
        }
        String token = purchase.getToken();
        if (token == null || token.length() == 0) {
            return new BillingResult(ERROR_MISSING_TOKEN, "purchase has no token: " + purchase.getSku());
        }
        try {
            int response = requireService().consumePurchase(API_VERSION, context.getPackageName(), token);
            log("consume " + purchase.getSku() + ": " + response);
            // The store's code is passed on unchanged; only the message depends on whether it
            // equals RESULT_OK.
            return new BillingResult(response, response == RESULT_OK ? "consumed " + purchase.getSku()
                    : "error consuming " + purchase.getSku());
        } catch (RemoteException e) {
            return new BillingResult(ERROR_REMOTE_EXCEPTION, "remote exception while consuming " + purchase.getSku());
        } catch (PayResultException e) {
            return e.getResult();
        }
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, PayListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the store's buy screen; the outcome reaches the listener through handleActivityResult.
     * When the store refuses at once, the listener gets its answer directly.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, PayListener listener, String extraData) {
        BillingResult failure;
        try {
            Bundle buy = requireService().getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = buy.getInt("RESPONSE_CODE", ERROR_BAD_RESPONSE);
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // An OK code and a PendingIntent must both be present to go ahead.
            if (response == RESULT_OK && pendingIntent != null) {
                // These are stored before the buy screen starts so that handleActivityResult can
                // match the reply. The listener is not called now, but when that screen returns.
                purchaseRequestCode = requestCode;
                purchaseItemType = itemType;
                purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new BillingResult(response, "unable to buy " + sku);
        } catch (RemoteException e) {
            failure = new BillingResult(ERROR_REMOTE_EXCEPTION, "remote exception while starting purchase flow");
        } catch (IntentSender.SendIntentException e) {
            failure = new BillingResult(ERROR_REMOTE_EXCEPTION, "failed to send intent");
        } catch (PayResultException e) {
            failure = e.getResult();
        }
        // Every early failure ends here, so on this path the listener is called once, with a null
        // purchase.
        log("purchase flow failed: " + failure);
        if (listener != null) {
            listener.onIabPurchaseFinished(failure, null);
        }
    }

    /**
     * Takes the result of the buy screen started by launchPurchaseFlow; false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A reply for another request code, or one arriving when no purchase is pending, is left
        // for the caller to handle.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PayListener listener = purchaseListener;
        // Cleared before calling out, so a repeated delivery of the same result returns false
        // instead of notifying twice.
        purchaseListener = null;
        BillingResult result;
        Purchase purchase = null;
        // Missing data is checked first, so a cancel that arrives without data reports
        // ERROR_BAD_RESPONSE, not ERROR_USER_CANCELLED.
        if (data == null) {
            result = new BillingResult(ERROR_BAD_RESPONSE, "null data in purchase result");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(ERROR_USER_CANCELLED, "purchase cancelled");
        } else {
            // A missing RESPONSE_CODE defaults to RESULT_OK, so the activity result code and the
            // data then decide the outcome.
            int response = data.getIntExtra("RESPONSE_CODE", RESULT_OK);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // For example, an activity result of RESULT_OK with response 7 gives a result with
            // code 7 and no purchase.
            if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
                result = new BillingResult(response, "problem purchasing item");
            } else if (purchaseData == null || signature == null) {
                result = new BillingResult(ERROR_BAD_RESPONSE, "purchase data or signature missing");
            } else {
                try {
                    // Uses the item type recorded by launchPurchaseFlow.
                    purchase = new Purchase(purchaseItemType, purchaseData, signature);
                    result = new BillingResult(RESULT_OK, "success");
                } catch (JSONException e) {
                    result = new BillingResult(ERROR_BAD_RESPONSE, "failed to parse purchase data");
                }
            }
        }
        log("purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    private IInAppBillingService requireService() throws PayResultException {
        // Reads the field once into a local, so a disconnect between the null check and the return
        // can't hand back null.
        IInAppBillingService billing = service;
        if (billing == null) {
            throw new PayResultException(RESULT_BILLING_UNAVAILABLE, "billing service not connected");
        }
        return billing;
    }

    private void log(String message) {
        // Controls only the debug messages; the warnings elsewhere go to LogUtils whatever this
        // flag says.
        if (debug) {
            LogUtils.d(tag, message);
        }
    }
}
