/*
 * Serves remote calls by handing each to a background task or to a manager that is fetched by
 * number from SdkRuntime and invoked by method name. Bad input is answered at once through the
 * callback with code 3, sometimes with the message "Invalid parameter". When the needed manager is
 * missing, most methods answer with failure code -1 or return false, while the friends query
 * reports an empty last page. SKU queries run on the runtime's thread handler, and game request
 * pages run on a new thread for each call.
 */
package com.galnotra.sdk.abroad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.galnotra.sdk.BaseManager;
import com.galnotra.sdk.GameRequestsThread;
import com.galnotra.sdk.RemoteCallback;
import com.galnotra.sdk.RemoteCallbackForwarder;
import com.galnotra.sdk.RemoteCallbackRelay;
import com.galnotra.sdk.SdkRemoteProxy;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.SkuQueryTask;
import com.galnotra.sdk.common.constant.LoginType;

public class SDKRemoteAbroad extends SdkRemoteProxy {

    private static final String TAG = "QQLoginStrategy";

    protected SDKRemoteAbroad(Context mainContext) {
        super(mainContext);
    }

    @Override
    public void registerListeners(String[] names, RemoteCallback remoteCallback) {
        if (!(names == null || names.length <= 0)) {
            // The task is posted rather than run, so this returns before any SKU details are
            // known; a null or empty array is refused synchronously instead.
            SdkRuntime.getInstance().getThreadManager().getHandler().post(new SkuQueryTask(this, names, remoteCallback));
        } else {
            this.sendResult(remoteCallback, false, 3, "Invalid parameter", null);
        }
    }

    @Override
    public void setPairs(String[] channelIds, String[] goodsIds) {
        // When manager 1 is absent the pairs are dropped, and since there is no callback nobody is
        // told.
        BaseManager billingManager = SdkRuntime.getInstance().getManager(1);
        if (billingManager != null) {
            billingManager.invoke("consumePurchased", channelIds, goodsIds);
        }
    }

    @Override
    public void bindCallback(String key, int limit, RemoteCallback remoteCallback) {
        // The limit must be at least 1, so for example a page index of 0 from the caller is
        // refused as "Invalid parameter"; each valid call starts its own thread.
        if (!TextUtils.isEmpty(key) && limit >= 1) {
            GameRequestsThread gameRequestsThread = new GameRequestsThread(this, remoteCallback, key, limit);
            gameRequestsThread.start();
        } else {
            this.sendResult(remoteCallback, false, 3, "Invalid parameter", null);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        BaseManager facebookManager = SdkRuntime.getInstance().getManager(4);
        if (facebookManager != null) {
            return (Boolean) facebookManager.invoke("isFacebookContainsPermission", permission);
        }
        return false;
    }

    @Override
    public void addCallback(RemoteCallback remoteCallback) {
        BaseManager facebookManager = SdkRuntime.getInstance().getManager(4);
        if (facebookManager != null) {
            facebookManager.invoke("queryFriends", remoteCallback);
        } else if (remoteCallback != null) {
            // Without manager 4 the callback still gets a success, carrying one page with index 0
            // and hasNext false, so the caller sees an empty list that ends at once.
            Bundle bundle = new Bundle();
            bundle.putInt("pageIndex", 0);
            bundle.putBoolean("hasNext", false);
            try {
                remoteCallback.onResult(true, 0, bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public boolean isConnected() {
        BaseManager googleAuthManager = SdkRuntime.getInstance().getManager(6);
        if (googleAuthManager != null) {
            return (Boolean) googleAuthManager.invoke("isConnected");
        }
        return false;
    }

    @Override
    public void removeCallback(RemoteCallback remoteCallback) throws RemoteException {
        BaseManager googleAuthManager = SdkRuntime.getInstance().getManager(6);
        if (googleAuthManager != null) {
            // Manager 6's signOut is given a forwarder built from this object and the callback;
            // with no manager the callback gets failure -1.
            googleAuthManager.invoke("signOut", new RemoteCallbackForwarder(this, remoteCallback));
        } else if (remoteCallback != null) {
            remoteCallback.onResult(false, -1, null);
        }
    }

    @Override
    public void startWithCallback(Bundle arg, RemoteCallback remoteCallback) throws RemoteException {
        LoginType loginType = null;
        if (arg != null && arg.containsKey("LoginType")) {
            loginType = (LoginType)arg.getSerializable("LoginType");
        }

        // A missing bundle, a missing key or a null value all end here with code 3.
        if (loginType == null) {
            if (remoteCallback != null) {
                remoteCallback.onResult(false, 3, null);
            }
            return;
        }

        // Only the Facebook type is served; every other type gets code 3, and a missing manager 4
        // gets -1.
        switch (loginType) {
            case TYPE_FACEBOOK_LOGIN: {
                BaseManager facebookManager = SdkRuntime.getInstance().getManager(4);
                if (facebookManager != null) {
                    facebookManager.invoke("acquireThirdPartyInfo", new RemoteCallbackRelay(this, remoteCallback));
                } else if (remoteCallback != null) {
                    remoteCallback.onResult(false, -1, null);
                }
                break;
            }
            default: {
                if (remoteCallback != null) {
                    remoteCallback.onResult(false, 3, null);
                }
                break;
            }
        }
    }

}
