/*
 * Checks the SDK's process-level wiring under Robolectric, where the app's application has already
 * started the SDK. One test counts the receivers registered for the SDK's two package-name actions
 * before and after unInit. The other reaches the private componentManager by reflection and
 * registers a BaseManager that records calls. It then checks that startGeeTestVarify is routed to
 * that manager's invoke.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LilithSDKTest {

    /**
     * Counts the registered receivers whose filter holds either the SDK package-name action or the
     * outside package-name action.
     */
    private static int sdkReceivers(Application app) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction(ActionRegistry.ExtraKeys.getSdkPackageName(app))
                    || wrapper.intentFilter.hasAction(ActionRegistry.ExtraKeys.getOutsidePackageName(app))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void releasingTheGameProcessUnregistersBothReceivers() {
        // the app's BaseApplication started the SDK in the game process
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(LilithSDK.getInstance().isMainProcess());
        // Two receivers before unInit and none after, so unInit must remove both of them.
        assertEquals(2, sdkReceivers(app));
        LilithSDK.getInstance().unInit();
        assertEquals(0, sdkReceivers(app));
    }

    @Test
    public void pluginCallsReachThePluginOfTheActivity() throws Exception {
        LilithSDK sdk = LilithSDK.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.reportOnCreate(activity);
        // componentManager is private, so it is read by reflection as an AuxManagerCenter.
        Field field = LilithSDK.class.getDeclaredField("componentManager");
        field.setAccessible(true);
        AuxManagerCenter plugins = (AuxManagerCenter) field.get(sdk);
        final List<String> calls = new ArrayList<String>();
        // The manager is registered under key 1, and invoke records the method name with the first
        // argument.
        plugins.register(1, new BaseManager() {
            @Override
            public void onCreate() {
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public Object invoke(String method, Object... params) {
                calls.add(method + " " + params[0]);
                return null;
            }
        });
        sdk.startGeeTestVarify("first");
        sdk.startGeeTestVarify("second");
        // Both calls reach invoke in order; the second is recorded as "startGeeTestVarify second".
        assertEquals(2, calls.size());
        assertEquals("startGeeTestVarify second", calls.get(1));
    }
}
