/*
 * Checks how DeviceUtils derives quick-login ids from the ANDROID_ID in Robolectric's
 * Settings.Secure and from a device status the SDK stores. The steps depend on their order: the
 * odd-device status set midway stays in force for the rest of the test, and ANDROID_ID is changed
 * only at the end.
 */
package com.galnotra.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import com.galnotra.sdk.common.util.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    @Test
    public void quickLoginIdsFollowTheDeviceStatus() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // With this ANDROID_ID, the emulator id is something other than the ANDROID_ID itself. A
        // second call gives the same value, so the derived id is kept, not made anew each time.
        String emulatorId = DeviceUtils.getEmulatorCompatUniqueId(context);
        assertNotEquals("9774d56d682e549c", emulatorId);
        assertEquals(emulatorId, DeviceUtils.getEmulatorCompatUniqueId(context));

        // There is no odd-device id until the status is set.
        assertNull(DeviceUtils.getOddDeviceCompatUniqueId(context));
        // After the status is set, an id exists and stays the same across calls.
        DeviceUtils.setStatusToOddDevice(context);
        String oddId = DeviceUtils.getOddDeviceCompatUniqueId(context);
        assertNotNull(oddId);
        assertEquals(oddId, DeviceUtils.getOddDeviceCompatUniqueId(context));

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // A different ANDROID_ID is returned unchanged as the emulator id.
        assertEquals("a1b2c3", DeviceUtils.getEmulatorCompatUniqueId(context));
    }
}
