/*
 * Partial SDK implementation that keeps an AbstractLilithSDK handed in through the Caller
 * interface and reaches the remote service and the Application through it. It replaces the base
 * class's throwing defaults for phone association, key and lifecycle reporting, and app-install
 * checks. Methods not overridden here keep the base behaviour of throwing LilithSDKException.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.galnotra.sdk.base.activity.PhoneAssociateActivity;
import com.galnotra.sdk.common.util.AppUtils;

/**
 * SDK 代理，提供对Remote的服务调用
 *
 * @hide
 */
public abstract class LilithSDKProxy extends LilithSDKInterface implements AbstractLilithSDK.Caller {

    /**
     * Null until setCaller runs; getRemoteService2 returns null in that case, but both install
     * checks call getCaller() directly, so setCaller must come first.
     */
    private AbstractLilithSDK caller;

    @Override
    public void setCaller(AbstractLilithSDK caller) {
        this.caller = caller;
    }

    protected AbstractLilithSDK getCaller() {
        return caller;
    }

    public RemoteService getRemoteService2() {
        AbstractLilithSDK caller = getCaller();
        if (caller == null) {
            return null;
        }
        return caller.getRemoteService();
    }

    // region region login

    @Override
    public void startAssociatePhone(Activity activity) {
        // A null activity makes this a no-op instead of an error.
        if (activity != null) {
            Intent intent = new Intent(activity, PhoneAssociateActivity.class);
            activity.startActivity(intent);
        }
    }

    // endregion region login

    // region report


    @Override
    public void reportKeyUpEvent(Activity activity, int keyCode, KeyEvent event) {

    }

    /**
     * These lifecycle hooks are empty, so reports are accepted and dropped instead of throwing.
     */
    @Override
    public void reportOnCreate(Activity activity) {

    }

    @Override
    public void reportOnNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void reportPause(Activity activity) {

    }

    @Override
    public void reportResume(Activity activity) {

    }

    @Override
    public void reportStart(Activity activity) {

    }

    @Override
    public void reportStop(Activity activity) {

    }


    // endregion region report

    // region others

    @Override
    public boolean isWechatInstalled() {
        Application application = getCaller().getApplication();
        // Checks for the app by package name, using the caller's Application as context.
        return AppUtils.isPackageInstalled(application, "com.tencent.mm");
    }

    @Override
    public boolean isQQInstalled() {
        Application application = getCaller().getApplication();
        return AppUtils.isPackageInstalled(application, "com.tencent.mobileqq");
    }

    // endregion region others

}
