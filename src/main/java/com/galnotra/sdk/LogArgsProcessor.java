/*
 * Supplies LogManager with extra request parameters: per-item params, report args and install
 * args, each built from the runtime's base params plus user and device details. The install args
 * can block the calling thread until Adjust delivers the Google advertising id, unless an earlier
 * run already cached it in the device info preferences. GoogleAdIdCallback fills the map and
 * notifies SdkRuntime.INSTANCE_LOCK to end that wait.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.logger.LogItem;
import com.galnotra.sdk.logger.LogManager;

import java.util.HashMap;
import java.util.Map;

class LogArgsProcessor implements LogManager.LogProcessListener {

    final SdkRuntime owner;
    final Context context;

    LogArgsProcessor(SdkRuntime runtime, Context c) {
        owner = runtime;
        context = c;
    }


    @Override
    public Map<String, String> buildingLogItem(LogItem.Builder builder) {

        Map<String, String> params = new HashMap<String, String>();
        owner.fillBaseParams(params);
        // getManager(0) must return a UserSessionManager for this cast; app_uid is left out when
        // getUser returns null.
        UserSessionManager manager = (UserSessionManager) owner.getManager(0);
        User user = manager.getUser();
        if (user != null) {
            params.put("app_uid", user.getAppUid() + "");
        }

        String abi = DeviceUtils.retrieveDeviceAbi();
        if (!TextUtils.isEmpty(abi)) {
            params.put("device_abi", abi);
        }

        return params;
    }

    @Override
    public void onResponse(int response, String group, LogItem.Builder builder) {
    }

    @Override
    public void onInstallResponse(int rType, String e) {
    }

    @Override
    public Map<String, String> buildingLLHReportArgs() {
        Bundle bundle = owner.getReadableConfig();
        Map<String, String> args = new HashMap<>();
        args.put("game_id", bundle.getString("lilith_sdk_game_id"));
        args.put("sdk_version", "" + AppUtils.getSDKVersionName(context));
        UserSessionManager sm = (UserSessionManager) owner.getManager(0);
        User user = sm.getUser();
        if (null != user) {
            args.put("login_type", Integer.toString(user.getLoginType().getLoginType()));
            // If the config lookup gives null, string concatenation still yields "null-" followed
            // by the uid.
            args.put("open_id", AppUtils.getConfigValue(context, "lilith_sdk_daike_app_id", null) + "-" + user.getAppUid());
        }
        return args;
    }


    @Override
    public Map<String, String> buildingInstallArgs(Map<String, String> map) {

        Map<String, String> args = new HashMap<>();

        // Bundle.getInt returns 0 for a missing key, so an absent setting is sent as "0".
        args.put("lilith_trac", String.valueOf(SdkRuntime.getInstance().getReadableConfig().getInt("lilith_sdk_report_trac")));

        owner.fillBaseParams(args);

        // Device ABI
        String abi = DeviceUtils.retrieveDeviceAbi();
        if (!TextUtils.isEmpty(abi)) {
            args.put("device_abi", abi);
        }

        try {
            // A failure while reading RAM only drops device_ram; the rest of the args are still
            // returned.
            args.put("device_ram", DeviceUtils.getTotalRAM(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + ".device_info", Context.MODE_PRIVATE);

        // google ad id
        if (sharedPreferences.contains("google_aid_new")) {
            String gaid = sharedPreferences.getString("google_aid_new", null);
            args.put("google_aid_new", gaid);
        } else {
            owner.scheduleInit();
            Adjust.getGoogleAdId(context, new GoogleAdIdCallback(this, sharedPreferences, args));
            // wait for ad id
            synchronized (SdkRuntime.INSTANCE_LOCK) {
                try {
                    // The callback may already have run; it puts google_aid_new before notifying.
                    while (!args.containsKey("google_aid_new")) {
                        // Other notifyAll calls on this lock, such as the one in NotifyRunnable,
                        // just send the loop back to waiting; an interrupt ends the wait and the
                        // args are returned without google_aid_new.
                        SdkRuntime.INSTANCE_LOCK.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return args;
    }
}
