/*
 * Contract a customer-service back end fulfils: the game opens FAQ, conversation and rating
 * screens with an Activity, passes game details as Bundles, and can register one listener for
 * unread counts or poll getUnreadMsgCount.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Customer-service calls the game makes; LilithSDK forwards them to the vendor back end.
 */
public interface CustomerServiceInterface {

    interface CustomerServiceListener {
        /**
         * Gets the number of unread customer-service messages.
         */
        void onReceiveNotification(int count);
    }

    /**
     * Declares no methods, so an implementation receives it but has nothing to call on it.
     */
    interface RateActionListener {
    }

    void setCustomerServiceListener(CustomerServiceListener listener);

    void showFAQs(Activity activity, Bundle gameInfoBundle);

    void showConversationWithOrderAbnormity(Activity activity);

    int getUnreadMsgCount();

    void showConversation(Activity activity, Bundle gameInfoBundle);

    void showRate(Activity activity, String title, RateActionListener listener);

    void saveExtraInfo(Bundle bundle);
}
