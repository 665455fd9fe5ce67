/*
 * Starts a new proxy detection pass on each network change that reports a current network; a null
 * current info triggers nothing.
 */
package com.galnotra.sdk;

import android.net.NetworkInfo;

import com.galnotra.sdk.common.util.LogUtils;

class NetworkChangeListener extends NetworkChangeObserver{

    final ProxyIpChecker detector;

    NetworkChangeListener(ProxyIpChecker ipChecker){
        detector = ipChecker;
    }

    @Override
    protected void onNetworkChanged(NetworkInfo previousInfo, NetworkInfo currentInfo) {
        if (currentInfo != null){
            LogUtils.d("IPCheckHelper", "network state changed...");

            detector.startChecking();
        }
    }
}
