/*
 * Runs the SDK's pay jobs from the app's start. PlayBillingStandIn is bound as the Play billing
 * service, and the SDK's pay API is answered by StubServer's SdkApi. Each test boots the app with
 * a signed-in user holding 100 points and sends a pay call through JniBridge, LilithSDK or
 * SdkRuntime's handlers. It then checks three places: the lines the game's native side appends to
 * the llhsdk.record file, the pay forms SdkApi received, and what the store still owns. The
 * @Before method records the record file's length and the server's request count, so game() and
 * serverGot see only what this test caused.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.galnotra.sdk.abroad.AccountJobsTest;
import com.galnotra.sdk.abroad.activity.PayActivity;
import com.galnotra.sdk.base.jni.JniBridge;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sh.lilith.lilithchat.start.AppStart;
import stubserver.SdkApi;
import stubserver.StubServer;

/**
 * The SDK's pay jobs from the app's start: the game's calls through JniBridge and LilithSDK, the SDK
 * process with Google Play's billing stand-in bound where the SDK binds the billing service, and the
 * SDK's pay API answered by the stand-in server. The store answers unpaid unless a test marks it paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppStart.DeviceSettings.class)
public class PayJobsTest {
    /**
     * The signed-in user's id; it also keys the server's point balance and prefixes the order ids
     * the server hands out.
     */
    static final long UID = 700001L;
    /**
     * Parameter types of JniBridge.pay: product id, game context, and an int that the tests set to
     * 1 only for the subscription.
     */
    static final Class<?>[] PAY = {String.class, String.class, int.class};
    PlayBillingStandIn store;
    User user;
    /**
     * Lines already in the record file when the test began; game() skips them.
     */
    int seen;
    /**
     * Server requests logged before the test; serverGot looks only past these.
     */
    int requests;

    @BeforeClass
    public static void device() throws Exception {
        AppStart.startServer();
    }

    @AfterClass
    public static void done() {
        AppStart.stopServer();
    }

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android's part: the Play Store's billing service answers the SDK's bind.
        store = new PlayBillingStandIn(app);
        // A bind to the billing intent in the com.android.vending package connects to the store
        // object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        // Prices are in micros: 990000 for gem_100 shows as "USD 0.99" in querySkus, and the pay
        // form's amount comes out as "99".
        store.addSku("gem_100", BillingClient.ITEM_TYPE_INAPP, 990000, "USD");
        store.addSku("vip_month", BillingClient.ITEM_TYPE_SUBS, 4990000, "USD");
        AppStart.boot();
        // The player signed in before paying, with 100 points.
        user = new User(UID, "tok-" + UID, LoginType.TYPE_LILITH_LOGIN);
        // The client-side balance of 100 matches SdkApi.POINTS, so spending 30 later leaves 70 on
        // both sides.
        user.userInfo.setRestPoint(100);
        ((UserSessionManager) SdkRuntime.getInstance().getManager(0)).setUser(user);
        SdkApi.POINTS.put(String.valueOf(UID), 100);
        seen = Files.readAllLines(Paths.get(System.getProperty("llhsdk.record"))).size();
        requests = StubServer.device().requests().size();
    }

    /** The pay results and SKU replies the game's native side (stubs/native/llhsdk.c) received in this test. */
    List<String> game() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("llhsdk.record")));
        List<String> pay = new ArrayList<>();
        // Math.min keeps the start within range should the file hold fewer lines than were
        // counted.
        for (String line : lines.subList(Math.min(seen, lines.size()), lines.size())) {
            if (line.startsWith("callPay") || line.startsWith("callQuerySkus")) {
                pay.add(line);
            }
        }
        return pay;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 3000 rounds of idling the main looper and sleeping 10 ms, about 30 seconds; the
        // final assert fails if the condition never became true.
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Android starts the PayActivity the game asked for. */
    static PayActivity payScreen() {
        Intent intent;
        // Skips any other started activities until the PayActivity intent, then builds and sets up
        // that screen.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!PayActivity.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    /** The player leaves the store's buy screen; Android hands its answer to the pay screen. */
    void finishBuy(final PayActivity pay) throws Exception {
        // Waits until the pay screen has launched the store's buy flow. Then the result
        // store.finishBuy gives is delivered to the screen under the same request code.
        waitFor(() -> shadowOf(pay).getLastIntentSenderRequest() != null);
        Instrumentation.ActivityResult result = store.finishBuy();
        shadowOf(pay).callOnActivityResult(shadowOf(pay).getLastIntentSenderRequest().requestCode,
                result.getResultCode(), result.getResultData());
    }

    List<String> owned(String type) throws Exception {
        // Asks the store for the product ids it still owns of the given type; consumed items drop
        // out of this list.
        return store.getPurchases(3, "", type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    boolean serverGot(String path) throws Exception {
        List<String> all = StubServer.device().requests();
        for (String request : all.subList(requests, all.size())) {
            // Matches " " + path so that the path must follow the method in a logged request line.
            if (request.contains(" " + path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void payEndsUnpaidUnlessTheTestPays() throws Exception {
        // The store was not marked paid, so the game gets the failure line and no purchase check
        // reaches the server.
        AppStart.nativeCall(JniBridge.class, "pay", PAY, "gem_100", "cp-1", 0);
        finishBuy(payScreen());
        waitFor(() -> game().size() > 0);
        assertEquals("callPayFinished(false,-1,pay failed,0,gem_100,1)", game().get(0));
        assertFalse(serverGot("/api/sdk/pay/purchase"));
    }

    @Test
    public void paidPurchaseIsCheckedByTheServerDeliveredAndConsumed() throws Exception {
        // The notify URL set here must appear as notify_url in the server's pay form.
        LilithSDK.getInstance().setPayNotifyUrl("https://game.test/notify");
        store.setPaid("gem_100", "GPA.1", "token-1");
        AppStart.nativeCall(JniBridge.class, "pay", PAY, "gem_100", "cp-2", 0);
        finishBuy(payScreen());
        waitFor(() -> game().size() > 0);
        assertEquals("callPayFinished(true,0,null,0,gem_100,1)", game().get(0));
        Map<String, String> check = SdkApi.PAY_FORMS.get(SdkApi.PAY_FORMS.size() - 1);
        assertEquals("cp-2", check.get("context"));
        assertEquals("https://game.test/notify", check.get("notify_url"));
        assertEquals("99", check.get("amount"));
        assertEquals("0", check.get("is_sub"));
        // A delivered in-app item is consumed, so the store's owned list empties.
        waitFor(() -> owned(BillingClient.ITEM_TYPE_INAPP).isEmpty());
    }

    @Test
    public void subscriptionIsCheckedAndKept() throws Exception {
        // The subscription is checked with is_sub "1" and stays owned, unlike gem_100.
        store.setPaid("vip_month", "GPA.2", "token-2");
        AppStart.nativeCall(JniBridge.class, "pay", PAY, "vip_month", "cp-3", 1);
        finishBuy(payScreen());
        waitFor(() -> game().size() > 0);
        assertEquals("callPayFinished(true,0,null,0,vip_month,1)", game().get(0));
        assertEquals("1", SdkApi.PAY_FORMS.get(SdkApi.PAY_FORMS.size() - 1).get("is_sub"));
        assertEquals(1, owned(BillingClient.ITEM_TYPE_SUBS).size());
    }

    @Test
    public void alreadyOwnedItemIsDeliveredBeforeANewPurchase() throws Exception {
        // An owned, undelivered gem_100 is delivered first. The new purchase then starts and,
        // unpaid, ends with the failure line.
        store.setOwned("gem_100", "GPA.3", "token-3", null);
        AppStart.nativeCall(JniBridge.class, "pay", PAY, "gem_100", "cp-4", 0);
        PayActivity pay = payScreen();
        waitFor(() -> game().contains("callPayFinished(true,0,null,0,gem_100,1)"));
        // Then the purchase the game asked for starts: the store shows its buy screen.
        finishBuy(pay);
        waitFor(() -> game().contains("callPayFinished(false,-1,pay failed,0,gem_100,1)"));
    }

    /** The amount the game pays with reaches it with the product; the product id goes to the store. */
    @Test
    public void payWithValueBuysTheProductAndReportsTheAmount() throws Exception {
        // The value 500 appears as the amount field in the game's pay result, while the store is
        // asked for gem_100.
        AppStart.nativeCall(JniBridge.class, "payWithValue",
                new Class<?>[] {int.class, String.class, String.class, String.class}, 500, "USD", "gem_100", "cp-5");
        finishBuy(payScreen());
        waitFor(() -> game().size() > 0);
        assertEquals("callPayFinished(false,-1,pay failed,500,gem_100,1)", game().get(0));
    }

    @Test
    public void querySkusAnswersTheGameWithTheStoresDetails() throws Exception {
        AppStart.nativeCall(JniBridge.class, "querySkus", new Class<?>[] {String[].class},
                (Object) new String[] {"gem_100", "no_such_item"});
        waitFor(() -> game().size() > 0);
        String reply = game().get(0);
        // The reply describes gem_100 with the store's price details, and the unknown product id
        // is left out.
        assertTrue(reply, reply.startsWith("callQuerySkusResult([{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"USD 0.99\",\"priceAmountMicros\":\"990000\",\"priceCurrencyCode\":\"USD\""));
        assertFalse(reply, reply.contains("no_such_item"));
    }

    /**
     * A purchase paid for in an earlier session, never delivered: the player signs in (the pay manager's worker
     * starts), the game asks for unhandled purchases; the server checks it once and the game gets it once.
     */
    @Test
    public void unhandledPurchaseIsRestoredDeliveredAndConsumed() throws Exception {
        AccountJobsTest.quickLogin();
        LilithSDK.getInstance().addSDKObserver(gameObserver);
        // The purchase carries {"context":"cp-6"} as its payload, and that context must reach the
        // server's pay form.
        store.setOwned("gem_100", "GPA.4", "token-4", "{\"context\":\"cp-6\"}");
        int checks = SdkApi.PAY_FORMS.size();
        LilithSDK.getInstance().refreshUnHandledPurchase();
        waitFor(() -> game().size() > 0);
        assertEquals("callPayFinished(true,0,null,0,gem_100,1)", game().get(0));
        assertEquals("cp-6", SdkApi.PAY_FORMS.get(SdkApi.PAY_FORMS.size() - 1).get("context"));
        waitFor(() -> owned(BillingClient.ITEM_TYPE_INAPP).isEmpty());
        // Handled purchases leave the pending list.
        assertTrue(LilithSDK.getInstance().getUnHandledTransactions().isEmpty());
        // What the SDK's threads still held has run: the worker's tasks, the requests, their results.
        ThreadManager threads = SdkRuntime.getInstance().getThreadManager();
        // Drains the worker, network and main loopers, so any second check or second delivery
        // would have landed before the counts below.
        shadowOf(threads.getWorkerHandler().getLooper()).idle();
        shadowOf(threads.getNetworkHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(checks + 1, SdkApi.PAY_FORMS.size());
        assertEquals(1, payResults.size());
    }

    @Test
    public void consumeGoodsDeliversTheOwnedItem() throws Exception {
        store.setOwned("gem_100", "GPA.5", "token-5", null);
        // Product ids and contexts are paired by index, so gem_100 is delivered with context
        // "cp-7".
        LilithSDK.getInstance().consumeGoods(new String[] {"gem_100"}, new String[] {"cp-7"});
        waitFor(() -> game().size() > 0);
        assertEquals("callPayFinished(true,0,null,0,gem_100,1)", game().get(0));
        assertEquals("cp-7", SdkApi.PAY_FORMS.get(SdkApi.PAY_FORMS.size() - 1).get("context"));
        waitFor(() -> owned(BillingClient.ITEM_TYPE_INAPP).isEmpty());
    }

    @Test
    public void payApplyIsAnsweredAndTheChargeLimitRefusesTooMuch() throws Exception {
        final List<Object> events = new ArrayList<>();
        Observer2 listener = new Observer2() {
            @Override
            public void onUpdate(int code, Object[] results) {
                // Only events 40 and 303 are kept, each adding three entries (code, first result,
                // last result), so one event brings the list to 3 and two bring it to 6.
                if (code == 40 || code == 303) {
                    events.add(code);
                    events.add(results[0]);
                    events.add(results[results.length - 1]);
                }
            }
        };
        SdkRuntime.getInstance().addEventListener(listener);
        PaymentHandler payment = (PaymentHandler) SdkRuntime.getInstance().getHandler(HandlerFactory.TYPE_PAYMENT);
        Map<String, String> item = new HashMap<>();
        item.put("pay_item_id", "gem_100");
        payment.startPurchase(item, new Bundle());
        waitFor(() -> events.size() == 3);
        assertEquals(40, events.get(0));
        assertEquals(true, events.get(1));
        assertTrue(((JSONObject) events.get(2)).getString("order_id").startsWith(UID + "-"));
        // The order for 60000 is refused: event 303 arrives with false and 170 as its last result.
        payment.createOrder(60000, PayType.TYPE_GOOGLE, 1);
        waitFor(() -> events.size() == 6);
        assertEquals(303, events.get(3));
        assertEquals(false, events.get(4));
        assertEquals(170, events.get(5));
        SdkRuntime.getInstance().removeEventListener(listener);
    }

    final List<Integer> vouchers = new ArrayList<>();
    final List<Boolean> payResults = new ArrayList<>();
    /**
     * Records vouchers and pay results; each test that reads these lists first adds the observer
     * through addSDKObserver.
     */
    final SDKObserver gameObserver = new SDKObserver() {
        @Override
        protected void onVoucherUpdated(int voucher) {
            vouchers.add(voucher);
        }

        @Override
        protected void onPayFinish(boolean succ, int payResultType, String errorMsg, PayType payType) {
            payResults.add(succ);
        }
    };

    @Test
    public void spendingPointsLowersTheBalanceTheGameSees() throws Exception {
        LilithSDK.getInstance().addSDKObserver(gameObserver);
        final List<Object> answer = new ArrayList<>();
        // Spending 30 points under "potion" from 100 leaves 70. That figure must show up in the
        // answer's restAmount, in the voucher update and in the server's balance.
        LilithSDK.getInstance().getRemoteService().requestWith(30, "potion", new RemoteCallback.RemoteCallbackStub() {
            @Override
            public void onResult(boolean success, int code, Bundle data) {
                answer.add(success);
                answer.add(data.getString("restAmount"));
            }
        });
        waitFor(() -> answer.size() == 2 && vouchers.size() == 1);
        assertEquals(true, answer.get(0));
        assertEquals("70", answer.get(1));
        assertEquals(70, (int) vouchers.get(0));
        assertEquals(70, (int) SdkApi.POINTS.get(String.valueOf(UID)));
    }

    @Test
    public void pointsPollingTellsTheGameANewBalance() throws Exception {
        LilithSDK.getInstance().addSDKObserver(gameObserver);
        // Points bought on the web shop.
        SdkApi.POINTS.put(String.valueOf(UID), 250);
        SdkRuntime.getInstance().getPullGameVoucher().startPolling();
        waitFor(() -> vouchers.size() == 1);
        assertEquals(250, (int) vouchers.get(0));
        assertEquals(250, user.userInfo.getRestPoint());
    }
}
