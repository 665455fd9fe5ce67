/*
 * Robolectric test that a BillingClient built with false as its second argument finishes setup
 * with RESULT_BILLING_UNAVAILABLE and a result that is not a success.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {

    @Test
    public void withoutThePlayStoreSetupReportsBillingUnavailable() {
        final List<BillingResult> results = new ArrayList<BillingResult>();
        new BillingClient(RuntimeEnvironment.getApplication(), false).startSetup(new BillingClient.PayHelperSetupCallback() {
            @Override
            public void onSetupFinished(BillingResult result) {
                results.add(result);
            }
        });
        // Runs the main looper's pending tasks, so that a result posted there is delivered before
        // results.get(0) is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BillingClient.RESULT_BILLING_UNAVAILABLE, results.get(0).getResponseCode());
        assertFalse(results.get(0).isSuccess());
    }
}
