/*
 * Runnable that reports an unread count to the listener that DaikeCustomerService.getListener
 * returns for the given service.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.customerservice.daike.DaikeCustomerService;
import com.teldevo.support.Support;

import java.util.List;

/**
 * Hands the number of unread customer-service messages to the service's listener (on the main
 * thread, where DaikeCustomerService posts it).
 */
public class UnreadMessagesTask implements Runnable {
    final DaikeCustomerService service;
    final List<Support.Message> messages;

    public UnreadMessagesTask(DaikeCustomerService service, List<Support.Message> messages) {
        this.service = service;
        this.messages = messages;
    }

    @Override
    public void run() {
        CustomerServiceInterface.CustomerServiceListener listener = DaikeCustomerService.getListener(service);
        if (listener != null) {
            // The count is the list's size, so three messages give 3 and a null list gives 0. When
            // getListener returns null, the count is dropped.
            listener.onReceiveNotification(messages == null ? 0 : messages.size());
        }
    }
}
