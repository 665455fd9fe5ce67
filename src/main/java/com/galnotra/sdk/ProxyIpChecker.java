package com.galnotra.sdk;

import android.text.TextUtils;
import android.util.Pair;

import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * We keep all proxies ip list {lilith_sdk_ips} in raw resource
 * once it detect that network state changed
 * we'll parse proxies ip list and connect each proxy ip address to find the first connectable one
 * using non-blocking socket channels
 */
class ProxyIpChecker implements Lifecycle{

    private static final String TAG = "IPCheckHelper";

    /**
     * Written only under stateLock in onProxyDetected; it stays null when detection ends without a
     * connectable proxy.
     */
    private volatile Pair<String, Integer> proxyAddress;

    /**
     * The idle state of the detector, used for async waiting for proxy address
     */
    volatile int state = STATE_IDLE;
    static final int STATE_IDLE = 0;

    /**
     * state value while proxy address detected
     */
    static final int STATE_DETECTED = 1;

    /**
     * Guards state changes so that waiters in awaitProxyAddress are signalled together with the
     * new state.
     */
    final Lock stateLock = new ReentrantLock();

    private final Condition stateChanged = stateLock.newCondition();

    private final NetworkChangeObserver networkListener;

    ProxyIpChecker(){
        networkListener = new NetworkChangeListener(this);
    }

    @Override
    public void onCreate() {
        // The first check starts before the listener is registered, so a network change arriving
        // in between is not seen.
        startChecking();

        SdkRuntime.getInstance().addEventListener(networkListener);
    }

    @Override
    public void onDestroy() {
        SdkRuntime.getInstance().removeEventListener(networkListener);
    }

    final void startChecking(){
        new ProxyCheckThread(this).start();
    }

    /**
     * <b>readProxyList<b/>
     * Proxies list is raw resource file {@link R.raw#lilith_sdk_ips} (consists of address lines)
     * with format:
                            <p> ${host}:${port}
     * For Development:<p>
     * While debug property is enabled, use DEBUG proxies list {lilith_sdk_debug_ips} </p>
     * @return proxies list to check
     */
    final List<Pair<String, Integer>> readProxyList(){
        List<Pair<String, Integer>> list = new ArrayList<Pair<String, Integer>>();
        InputStream stream = null, addStream = null;
        // Develop mode takes precedence over debug, and neither mode reads the override or
        // additional asset lists.
        if (SdkRuntime.getInstance().isDevelop()){
            stream = SdkRuntime.getInstance().getContext().getResources().openRawResource(R.raw.lilith_sdk_dev_ips);
        } else if (SdkRuntime.getInstance().isDebug()){
            stream = SdkRuntime.getInstance().getContext().getResources().openRawResource(R.raw.lilith_sdk_debug_ips);
        } else {
            if (ActionRegistry.ApiConstants.useCustomHost) {
                try {
                    stream = SdkRuntime.getInstance().getContext().getAssets().open("lilith_sdk_override_ips");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The override asset replaces the bundled list entirely; the additional list is read
            // only when there is no override.
            if (stream == null) {
                stream = SdkRuntime.getInstance().getContext().getResources().openRawResource(R.raw.lilith_sdk_ips);
                try {
                    addStream = SdkRuntime.getInstance().getContext().getAssets().open("lilith_sdk_add_ips");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /*
        * additional ip address list
        */
        if (addStream != null) {
            BufferedReader br2 = null;
            try {
                br2 = new BufferedReader(new InputStreamReader(addStream));
                String val = null;
                while ((val = br2.readLine()) != null) {
                    // Only the first two colon-separated parts are used, so "host:80:x" gives host
                    // and port 80; a bare IPv6 literal would be split wrongly.
                    String[] items = val.trim().split(":");
                    if (items == null || items.length < 2) {
                        continue;
                    }

                    String host = items[0];
                    try {
                        int port = Integer.parseInt(items[1]);
                        list.add(new Pair<String, Integer>(host, port));
                    } catch (NumberFormatException e) {
                        LogUtils.w(TAG, "warning:", e);
                    }

                }
            } catch (IOException e){
                LogUtils.w(TAG, "warning:", e);
                // A read error in the additional list returns at once, so the bundled list is not
                // read in that case.
                return list;
            } finally {
                if (br2 != null){
                    try {
                        br2.close();
                    } catch (IOException e) {
                        LogUtils.w(TAG, "warning:", e);
                    }
                }
            }
        }

        /*
         * IP addresses from local file
         */
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(stream));
            String val = null;
            // Additional entries come first in the result, so their connections are opened before
            // those from the bundled list.
            while ((val = br.readLine()) != null) {
                String[] items = val.trim().split(":");
                if (items == null || items.length < 2) {
                    continue;
                }

                String host = items[0];
                try {
                    int port = Integer.parseInt(items[1]);
                    list.add(new Pair<String, Integer>(host, port));
                } catch (NumberFormatException e) {
                    LogUtils.w(TAG, "warning:", e);
                }

            }
        } catch (IOException e){
            LogUtils.w(TAG, "warning:", e);
        } finally {
            if (br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    LogUtils.w(TAG, "warning:", e);
                }
            }
        }
        return list;
    }

    /**
     * @return Proxy address attached to a connectable selection key, or null
     */
    Pair<String, Integer> getConnectedProxy(SelectionKey key){
        // The key only counts if it is connectable; the connection is not finished here, so a
        // refused connect still reports the proxy.
        if (key != null && key.isConnectable()){
            Object att = key.attachment();
            if (att instanceof Pair){
                return (Pair<String, Integer>)att;
            }
        }
        return null;
    }

    /**
     * Registers a non-blocking SocketChannel for OP_CONNECT with the {@code selector}
     * and starts connecting to the proxy; the channel is added to {@code channels}
     */
    final void connectToProxy(Pair<String, Integer> proxyInfo, Selector selector, List<SocketChannel> channels){
        // Port 0 passes this check, while requestProxyCheck rejects it later.
        if (selector == null || proxyInfo == null || TextUtils.isEmpty(proxyInfo.first) || proxyInfo.second < 0){
            /*
            * illegal value
            */
            return;
        }

        // Without active network info nothing is attempted, which can leave the channel list
        // empty.
        if (DeviceUtils.getNetworkInfo(SdkRuntime.getInstance().getContext()) == null){
            /*
            * illegal state, return
            */
            return;
        }

        try {
            // The name lookup blocks on the check thread, and each proxy is resolved in turn
            // before any selection starts.
            InetAddress host = InetAddress.getByName(proxyInfo.first);
            InetSocketAddress proxy = new InetSocketAddress(host, proxyInfo.second);

            SocketChannel channel = SocketChannel.open();
            channel.configureBlocking(false);

            /*
            * Note: While proxyInfo has been attached we can get it from the selection key
            * while needed...
            */
            channel.register(selector, SelectionKey.OP_CONNECT, proxyInfo);
            channel.connect(proxy);

            LogUtils.d(TAG, "checking proxy address, ip=" + proxyInfo.first + ", port=" + String.valueOf(proxyInfo.second));
            if (channels != null){
                channels.add(channel);
            }
        } catch (IOException e){
            LogUtils.w(TAG, "warning:", e);
        }
    }

    /**
     * simply set state to STATE_DETECTED
     */
    final void markReady(){
        // Unlocked first check avoids taking the lock once detection is done; the check repeats
        // under the lock because another thread may win in between.
        if (state == STATE_IDLE){
            stateLock.lock();
            try {
                if (state == STATE_IDLE){
                    state = STATE_DETECTED;
                    stateChanged.signalAll();
                }
            } finally {
                stateLock.unlock();
            }
        }
    }

    /**
     * Sets STATE_DETECTED, this indicate that proxy found, <br/>
     * that {@link #awaitProxyAddress()} can return immediately, otherwise
     * it will block until the proxy address become detected
     * @see #markReady()
     */
    void onProxyDetected(Pair<String, Integer> prx){
        if (state == STATE_IDLE){
            stateLock.lock();
            try {
                // Only the first proxy detected after a reset is kept; later calls are ignored
                // until the state is reset to idle.
                if (state == STATE_IDLE){
                    this.proxyAddress = prx;
                    state = STATE_DETECTED;
                    stateChanged.signalAll();

                    LogUtils.d(TAG, "proxy address detected, ip=" + proxyAddress.first + ", port=" + String.valueOf(proxyAddress.second));
                }
            } finally {
                stateLock.unlock();
            }
        }
    }

    Pair<String, Integer> getProxyAddress() {
        // A copy is returned, so callers cannot replace the stored pair; a value set by an earlier
        // round stays visible after a reset.
        if (proxyAddress != null) {
            stateLock.lock();
            try {
                return new Pair<String, Integer>(proxyAddress.first, proxyAddress.second);
            } finally {
                stateLock.unlock();
            }
        }
        return null;
    }

    /**
     * The blocking method for the proxy address, <br/>
     * {@code return} immediately if and only if the detection has finished,
     * or block to await the final proxy, who first arrive wins
     * @return The connectable proxy address
     */
    Pair<String, Integer> awaitProxyAddress(){
        stateLock.lock();
        try {
            // Recursion re-checks the state after a wakeup, which also covers spurious wakeups;
            // the lock is reentrant, so nested unlocks balance.
            if (state == STATE_IDLE) {
                stateChanged.await();
                return awaitProxyAddress();
            }

            return proxyAddress != null ? new Pair<String, Integer>(proxyAddress.first, proxyAddress.second) : null;
        } catch (InterruptedException e) {
            // The interrupt status is swallowed and null is returned, the same as when no proxy
            // was found.
            e.printStackTrace();
        } finally {
            stateLock.unlock();
        }
        return null;
    }
}
