/*
 * Runs one proxy detection pass for ProxyIpChecker on its own thread. It resets the shared state
 * to idle, opens a non-blocking connect for each listed proxy on one selector, and reports the
 * first proxy whose key becomes connectable. The state, lock and condition belong to the checker
 * and are shared with threads blocked in awaitProxyAddress. Every exit path ends in markReady, so
 * those waiters are released even when nothing connects.
 */
package com.galnotra.sdk;

import android.util.Pair;

import com.galnotra.sdk.common.util.LogUtils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class ProxyCheckThread extends Thread {

    final ProxyIpChecker detector;

    ProxyCheckThread(ProxyIpChecker checker){
        detector = checker;
    }

    @Override
    public void run() {
        // Resetting under the lock makes later awaitProxyAddress callers block until this pass
        // ends. proxyAddress is not cleared, so a wait ended by markReady returns the last proxy
        // found, if any.
        detector.stateLock.lock();

        try {
            detector.state = detector.STATE_IDLE;
        } finally {
            detector.stateLock.unlock();
        }

        List<SocketChannel> ctxChannels = new ArrayList<SocketChannel>();
        List<Pair<String, Integer>> hostList = detector.readProxyList();
        if (hostList != null && !hostList.isEmpty()) {
            Selector selector = null;
            try {
                selector = Selector.open();
                for (Pair<String, Integer> p : hostList) {
                    detector.connectToProxy(p, selector, ctxChannels);
                }

                // This return still runs the finally block, which calls markReady.
                if (ctxChannels.isEmpty()){
                    /*
                    * No proxy channel could be opened
                    */
                    return;
                }

                while (true) {
                    // Waits up to 20 seconds; a timeout yields 0 and the loop selects again.
                    int keysNum = selector.select(20000L);
                    if (keysNum <= 0) {
                        continue;
                    }

                    Set<SelectionKey> keys = selector.selectedKeys();
                    Iterator<SelectionKey> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        SelectionKey key = iterator.next();
                        Pair<String, Integer> proxy = detector.getConnectedProxy(key);
                        // Removing handled keys keeps them out of the selected set on the next
                        // select.
                        iterator.remove();

                        if (proxy != null) {
                            /*
                             * The first connectable proxy wins and breaks the loop
                             */
                            detector.onProxyDetected(proxy);
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                LogUtils.w("IPCheckHelper", "warning:", e);
            } finally {
                // After onProxyDetected, the state is no longer idle, so this call does nothing.
                detector.markReady();
                if (!ctxChannels.isEmpty()) {
                    for (SocketChannel channel : ctxChannels) {
                        if (channel != null) {
                            try {
                                channel.close();
                            } catch (IOException e) {
                                LogUtils.w("IPCheckHelper", "warning:", e);
                            }
                        }
                    }
                }
                if (selector != null) {
                    try {
                        selector.close();
                    } catch (IOException e) {
                        LogUtils.w("IPCheckHelper", "warning:", e);
                    }
                }
            }
        } else {
            detector.markReady();
        }
    }
}
