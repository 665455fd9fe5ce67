package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {

    private static void awaitMain(List<?> results, int size) throws InterruptedException {
        for (int i = 0; i < 200 && results.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(size, results.size());
    }

    @Test
    public void withoutThePlayStoreSetupReportsBillingUnavailable() {
        final List<BillingResult> results = new ArrayList<BillingResult>();
        new BillingClient(RuntimeEnvironment.getApplication(), false).startSetup(new BillingClient.PayHelperSetupCallback() {
            @Override
            public void onSetupFinished(BillingResult result) {
                results.add(result);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BillingClient.RESULT_BILLING_UNAVAILABLE, results.get(0).getResponseCode());
        assertFalse(results.get(0).isSuccess());
    }

    @Test
    public void onlyWhatWasPaidForIsOwnedAndConsumedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingStandIn store = new PlayBillingStandIn();
        store.addSku("gem_pack", BillingClient.ITEM_TYPE_INAPP, "$0.99");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);

        BillingClient client = new BillingClient(app, false);
        final List<BillingResult> setup = new ArrayList<BillingResult>();
        client.startSetup(new BillingClient.PayHelperSetupCallback() {
            @Override
            public void onSetupFinished(BillingResult result) {
                setup.add(result);
            }
        });
        awaitMain(setup, 1);
        assertTrue(setup.get(0).isSuccess());

        SkuStore inventory = client.queryInventory(true, Arrays.asList("gem_pack"));
        assertEquals("$0.99", inventory.getSkuDetails("gem_pack").getPrice());
        assertFalse(inventory.hasPurchase("gem_pack"));

        // the store sells nothing by itself
        final List<Object> bought = new ArrayList<Object>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        client.launchPurchaseFlow(activity, "gem_pack", BillingClient.ITEM_TYPE_INAPP, 1000, new BillingClient.PayListener() {
            @Override
            public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
                bought.add(result.getResponseCode());
                bought.add(purchase);
            }
        }, "payload");
        assertEquals(Arrays.<Object>asList(PlayBillingStandIn.RESULT_ITEM_UNAVAILABLE, null), bought);
        assertFalse(client.handleActivityResult(1000, Activity.RESULT_OK, new Intent()));

        store.setOwned("gem_pack", "order-1", "token-1", "payload");
        Purchase purchase = client.queryInventory(false, null).getPurchase("gem_pack");
        assertEquals("order-1", purchase.getOrderId());
        assertEquals("payload", purchase.getDeveloperPayload());

        final List<BillingResult> consumed = new ArrayList<BillingResult>();
        BillingClient.PurchaseListener listener = new BillingClient.PurchaseListener() {
            @Override
            public void onConsumeFinished(Purchase p, BillingResult result) {
                consumed.add(result);
            }
        };
        client.consume(purchase, listener);
        awaitMain(consumed, 1);
        client.consume(purchase, listener);
        awaitMain(consumed, 2);
        assertTrue(consumed.get(0).isSuccess());
        assertEquals(PlayBillingStandIn.RESULT_ITEM_NOT_OWNED, consumed.get(1).getResponseCode());
        assertNull(client.queryInventory(false, null).getPurchase("gem_pack"));
        client.dispose();
    }
}
