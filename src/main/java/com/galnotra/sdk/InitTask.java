/*
 * Daemon thread that waits on the service's lock and condition until its initialized flag is set,
 * reads the unread count on this thread, then posts the count to the main thread for the listener.
 */
package com.galnotra.sdk;

import android.os.Handler;
import android.os.Looper;

import com.galnotra.sdk.base.customerservice.daike.DaikeCustomerService;

import java.util.concurrent.locks.Lock;

/**
 * Waits off the main thread until the customer service has finished initializing, then tells the
 * listener how many messages are unread.
 */
public class InitTask extends Thread {
    final DaikeCustomerService service;

    public InitTask(DaikeCustomerService service) {
        this.service = service;
        // Daemon, so a wait that never ends does not keep the process alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        Lock lock = DaikeCustomerService.getLock(service);
        lock.lock();
        try {
            // A loop rather than one await, since a condition can wake without the flag having
            // changed.
            while (!DaikeCustomerService.getInitialized(service)) {
                DaikeCustomerService.getCondition(service).await();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the task quietly; the listener then never hears a count.
            return;
        } finally {
            lock.unlock();
        }
        final int count = service.getUnreadMsgCount();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read on the main thread at delivery time, so one set after the
                // count was taken still gets it.
                CustomerServiceInterface.CustomerServiceListener listener = DaikeCustomerService.getListener(service);
                if (listener != null) {
                    listener.onReceiveNotification(count);
                }
            }
        });
    }
}
