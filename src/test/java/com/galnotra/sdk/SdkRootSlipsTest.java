/*
 * Checks a set of separate root-package behaviours, one per test: currency symbols looked up by
 * code, an observer update for a failed bind, ReportCenter hooks a reporter leaves at their
 * defaults, the reset-quick path, the order-abnormity conversation, the password digest under both
 * method names, and the Facebook like callback. Tests that change the LilithSDK singleton do so by
 * reflection or by swapping a field, and put the old value back after their assertions. Later
 * tests in the same JVM then see the original state. Robolectric supplies the Application and the
 * Activity instances.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.facebook.share.internal.LikeDialog;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The slips mended in the root package, files A to L.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRootSlipsTest {

    @Test
    public void currencySymbolsAreKeyedByCode() {
        assertEquals("\u0414\u0418\u041d", CurrencySymbols.currencySymbols.get("CSD"));
        assertEquals("Kz", CurrencySymbols.currencySymbols.get("AOA"));
        // Looking up a symbol instead of a code yields null, which shows the map is keyed by
        // currency code with the symbol as the value.
        assertNull(CurrencySymbols.currencySymbols.get("Kz"));
        assertEquals("$", CurrencySymbols.currencySymbols.get("USD"));
    }

    @Test
    public void bindFailureWithoutPayloadReachesTheObserver() {
        // Slots 0 to 2 catch the status code, the params map and the payload, so the assertions
        // can run after onUpdate returns; an array is used because the anonymous class can only
        // capture effectively final locals.
        final Object[] seen = new Object[3];
        AccountObserver observer = new AccountObserver() {
            @Override
            protected void onFailureWithData(int statusCode, Map<String, String> params, JSONObject payload) {
                seen[0] = statusCode;
                seen[1] = params;
                seen[2] = payload;
            }
        };
        Map<String, String> params = new HashMap<String, String>();
        // BindHandler sends three values for a failed bind
        observer.onUpdate(3, new Object[]{false, -1, params});
        // The update carries no fourth element, so the payload reaching onFailureWithData is null;
        // -1 arrives as the status code and the very same map instance is passed on.
        assertEquals(-1, seen[0]);
        assertSame(params, seen[1]);
        assertNull(seen[2]);
    }

    @Test
    public void reportersWithoutOverridesDoNotCallThemselves() throws Exception {
        LilithSDK sdk = LilithSDK.getInstance();
        // processName is private, so reflection sets it to the package name followed by
        // SDK_PROCESS_NAME, the suffix that marks the SDK process; it is set back to null at the
        // end of the test.
        Field processName = LilithSDK.class.getDeclaredField("processName");
        processName.setAccessible(true);
        processName.set(sdk, RuntimeEnvironment.getApplication().getPackageName() + LilithSDK.SDK_PROCESS_NAME);

        final int[] registered = new int[1];
        ReportCenter center = new ReportCenter();
        // The reporter registered under id 1 overrides only the two creation hooks and
        // reportRegister, so every other call below runs BaseReporter's default.
        center.register(1, new BaseReporter() {
            @Override
            public void onCreateInSdkProcess() {
            }

            @Override
            public void onCreateInMainProcess() {
            }

            @Override
            public void reportRegister() {
                registered[0]++;
            }
        });
        // Each ReportCenter entry point is driven once for id 1; the test only completes if none
        // of the default hooks loops back into itself.
        center.initReporter(1);
        center.getReporterVersion(1);
        center.reportBeginLogin(1, 0, "code");
        center.reportEndLogin(1, 0, "event", "code", true);
        center.reportDownload(1, "event", 0, "url", "", true);
        center.dispatchPrePay(1);
        center.dispatchPayFailed(1);
        center.dispatchPaySuccess(1);
        center.dispatchErrorLog(1, "log");
        center.dispatchRegister();
        // Of all the calls above, only dispatchRegister reaches reportRegister, so the counter
        // reads exactly 1.
        assertEquals(1, registered[0]);
        // Clears the forced name so later tests in the same JVM do not see this process as the SDK
        // one.
        processName.set(sdk, null);
    }

    @Test
    public void resetQuickPathIsAbsolute() throws Exception {
        // The URL keeps the file argument as its path unchanged, so the assertion only holds when
        // RESET_QUICK_PATH already begins with a slash.
        URL url = new URL("https", "localhost", 443, ActionRegistry.ApiConstants.RESET_QUICK_PATH);
        assertEquals("/api/sdk/account/reset_quick", url.getPath());
    }

    @Test
    public void orderAbnormityConversationReachesTheCustomerService() {
        final Activity[] shown = new Activity[1];
        LilithSDK sdk = LilithSDK.getInstance();
        // The proxy is replaced by a recording one and the previous proxy is restored at the end,
        // because LilithSDK is a process-wide singleton the other tests share.
        CustomerServiceProxy previous = sdk.mCustomerServiceProxy;
        sdk.mCustomerServiceProxy = new CustomerServiceProxy() {
            @Override
            public void setLocale(Locale locale) {
            }

            @Override
            protected void initialize(android.content.Context context) {
            }

            @Override
            protected void deinitialize() {
            }

            @Override
            public void setCustomerServiceListener(CustomerServiceListener listener) {
            }

            @Override
            public void showFAQs(Activity activity, Bundle gameInfoBundle) {
            }

            // The only override with a body: it records which activity the SDK forwarded.
            @Override
            public void showConversationWithOrderAbnormity(Activity activity) {
                shown[0] = activity;
            }

            @Override
            public int getUnreadMsgCount() {
                return 0;
            }

            @Override
            public void showConversation(Activity activity, Bundle gameInfoBundle) {
            }

            @Override
            public void showRate(Activity activity, String title, RateActionListener listener) {
            }

            @Override
            public void saveExtraInfo(Bundle bundle) {
            }
        };
        // setup() takes the activity through create, start and resume, so the SDK receives a fully
        // started Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.showConversationWithOrderAbnormity(activity);
        assertSame(activity, shown[0]);
        sdk.mCustomerServiceProxy = previous;
    }

    @Test
    public void passwordDigestIsTheSameUnderBothNames() {
        // Pins digest to one fixed hex output for this input, then checks that hash returns the
        // same string, so either name gives the same value.
        assertEquals("6c8b1608a9ec5089e2000f3070dfcd15", CryptoUtils.digest("secretPassHandler"));
        assertEquals(CryptoUtils.digest("secretPassHandler"), CryptoUtils.hash("secretPassHandler"));
    }

    @Test
    public void likeDialogWithoutResultReportsAFailure() {
        // createStrategy is called with a null activity and listener; the test only needs the
        // strategy object to keep the callback.
        FacebookLoginStrategy strategy = (FacebookLoginStrategy) BaseLoginStrategy.createStrategy(null,
                LoginType.TYPE_FACEBOOK_LOGIN, FacebookLoginStrategy.class, null);
        final java.util.List<Object> results = new java.util.ArrayList<Object>();
        // an unknown action only keeps the callback and fails at once
        strategy.doAction(99, null, new BaseLoginStrategy.ActionCallback() {
            @Override
            public void onResult(boolean success, int errorCode, Bundle inputData) {
                results.add(success + " " + errorCode + " " + (inputData == null ? null : inputData.getBoolean("like_is_liked")));
            }
        });
        // Drops whatever the unknown action reported, leaving only the two like results in the
        // list.
        results.clear();
        FacebookLikeCallback callback = new FacebookLikeCallback(strategy);
        // A null result must come back as success false, error -1 and no bundle, the first entry
        // expected below.
        callback.handleLikeResult(null);
        // The dialog's bundle uses object_is_liked while the listener reads like_is_liked, so the
        // second entry, true 0 true, shows the value was carried across under the new key.
        Bundle data = new Bundle();
        data.putBoolean("object_is_liked", true);
        data.putInt("like_count", 3);
        callback.handleLikeResult(new LikeDialog.Result(data));
        assertEquals(java.util.Arrays.<Object>asList("false -1 null", "true 0 true"), results);
    }
}
