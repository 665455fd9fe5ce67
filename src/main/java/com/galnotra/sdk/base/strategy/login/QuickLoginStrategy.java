/*
 * Device-based quick login: validateParams fills player_id with a device-derived id and sets an
 * empty pass, so any non-null map is reported as success.
 */
package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;

import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.Map;

public abstract class QuickLoginStrategy extends BaseLoginStrategy {
    private static final String TAG = "QuickLoginStrategy";

    public QuickLoginStrategy(Activity act, LoginType type, PreLoginListener listener) {
        super(act, type, listener);
    }

    @Override
    public void validateParams(Map<String, String> info) {
        if (info == null) {
            handlePreLoginResult(false, -1, info);
            return;
        }
        
        info.put("use_error[]", "139");
        String tempUniqueId = DeviceUtils.getOddDeviceCompatUniqueId(SdkRuntime.getInstance().getContext());
        // When the first device-id lookup returns null, the emulator-compatible id is used
        // instead; only the first path logs the Android id next to the chosen id.
        if (tempUniqueId == null) {
            tempUniqueId  = DeviceUtils.getEmulatorCompatUniqueId(SdkRuntime.getInstance().getContext());
            info.put("player_id", tempUniqueId);
        } else {
        	LogUtils.re(TAG, "original android id = " + DeviceUtils.getAndroidId(SdkRuntime.getInstance().getContext()) + ", unique id = " +  tempUniqueId);
        	info.put("player_id", tempUniqueId);
        }
        
        // pass is present but empty, whereas the password strategy requires it to be non-empty.
        info.put("pass", "");

        handlePreLoginResult(true, 0, info);
    }
}
