/*
 * Asks every registered manager for item details matching skuIds and reports the combined list
 * once through callback, as success code 0 under the key skus. Managers are asked in list order
 * and their results appended, so the list keeps that order; if none answer, an empty list is still
 * reported as success.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.os.RemoteException;

import com.galnotra.sdk.abroad.SDKRemoteAbroad;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class SkuQueryTask implements Runnable {

    final SDKRemoteAbroad abroad;
    final String[] skuIds;
    final RemoteCallback callback;

    public SkuQueryTask(SDKRemoteAbroad abroad, String[] skuIds, RemoteCallback callback) {
        this.abroad = abroad;
        this.skuIds = skuIds;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<BaseManager> connections = SdkRuntime.getInstance().getManagerCenter().getManagers();
        ArrayList<Object> globalSkus = new ArrayList<>();
        for (BaseManager item: connections) {
            if (null == item) {
                continue;
            }
            // skuIds is wrapped as the single element of the argument array; a manager that
            // returns null or anything other than an ArrayList contributes nothing.
            Object skus = item.invoke("queryItems", new Object[]{skuIds});
            if ((null == skus) || !(skus instanceof ArrayList)) {
                continue;
            }
            try {
                ArrayList<?> localSkus = (ArrayList<?>)skus;
                globalSkus.addAll(localSkus);
            } catch(ClassCastException ce) {
                LogUtils.w("QQLoginStrategy", "warning:", ce);
            }
        }
        // A null callback still runs every query but discards the result; a RemoteException from
        // delivery is only logged.
        if (null != callback) {
            Bundle data = new Bundle();
            data.putSerializable("skus", globalSkus);
            try {
                callback.onResult(true, 0, data);
            } catch (RemoteException e) {
                LogUtils.w("QQLoginStrategy", "warning:", e);
            }
        }
    }
}
