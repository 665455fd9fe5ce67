/*
 * Holds the kit's global state in statics: the application context, set once by initialize, and
 * the email contact setting. Every other call relies on initialize having run, because each one
 * reads the context or the caches and services it sets up. Login data, properties and tags go to
 * the background service, and the language goes into the UI config. Unread-message queries and
 * observers use a TicketDbManager over the stored chat history. Properties and Message are the
 * host-facing value types that cross this API.
 */
package com.teldevo.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.teldevo.support.activity.ChatActivity;
import com.teldevo.support.activity.FaqActivity;
import com.teldevo.support.core.LifecycleCallbacks;
import com.teldevo.support.core.SupportInternal;
import com.teldevo.support.database.MetricDbManager;
import com.teldevo.support.database.TicketDbManager;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.net.Request;
import com.teldevo.support.service.DaikeBackgroundService;
import com.teldevo.support.service.ThreadFactory;
import com.teldevo.support.service.worker.AsyncJob;
import com.teldevo.support.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kit's entry point for the host app: set up once with initialize, then log in, set the
 * ticket properties and open the FAQ or the chat.
 */
public class Support {

    private static final String VERSION = "2.3.0";

    public static String userId;
    public static String appUid;
    public static boolean isNewInfo;

    private static Context context;
    private static boolean emailEnabled;
    private static String emailAddr;

    private Support() {
    }

    /**
     * Later calls are ignored, as are the kit's own init points after their first call.
     */
    public static synchronized void initialize(Application application, String token, String secret, String appId) {
        // A non-null context marks the kit as set up; synchronized keeps two threads from both
        // passing this check.
        if (context != null) return;
        // Only the application context is kept, so no activity is held past its life.
        context = application.getApplicationContext();
        // The cache comes first: Request and DaikeBackgroundService read it when they are built.
        Cache.init(context);
        Request.init(context, token, secret, appId);
        MetricDbManager.init(context);
        // Background jobs run on a cached pool: threads are made as needed and reused when idle.
        AsyncJob.init(context, Executors.newCachedThreadPool(new ThreadFactory()));
        // Registered only once, because this line is reached only on the first call.
        application.registerActivityLifecycleCallbacks(LifecycleCallbacks.getInstance());
        DaikeBackgroundService.getInstance().onCreate(context);
        // Logging is on only in debuggable builds of the host app.
        LogUtils.setEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public static String getVersion() {
        return VERSION;
    }

    public static Context getContext() {
        return context;
    }

    public static void login(String userId, String name, String email) {
        // Stores the identity, then starts the service; each call does both again.
        DaikeBackgroundService.saveLoginData(userId, name, email);
        DaikeBackgroundService.start();
    }

    public static void setProperties(Properties properties) {
        // Passing null hands the service null, not an empty object.
        DaikeBackgroundService.saveLoginData(properties != null ? properties.json : null);
    }

    public static void setTags(List<String> tags) {
        DaikeBackgroundService.setTags(tags);
    }

    /**
     * "en" or "en_US"; the FAQ is shown in this language when it has one.
     */
    public static void setLanguage(String language) {
        // Splits on the first underscore only: "en_US" gives language "en" and country "US", "en"
        // gives just "en", and "zh_Hant_TW" gives "zh" and "Hant_TW".
        String[] parts = language.split("_", 2);
        SupportInternal.uiConfig().locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public static void setEmailAddr(boolean enabled, String addr) {
        emailEnabled = enabled;
        emailAddr = addr;
    }

    /**
     * The support address the FAQ screen offers, or null when email contact is off.
     */
    public static String getEmailAddr() {
        // Null when email is off or the address is null or empty, so a caller needs only a null
        // check.
        return emailEnabled && !TextUtils.isEmpty(emailAddr) ? emailAddr : null;
    }

    /**
     * The listener hears the unread messages after every change to the chat history.
     */
    public static void registerNewMessageCallback(final NewMessageListener listener) {
        // Each registration makes its own manager and observer.
        final TicketDbManager manager = new TicketDbManager(context);
        manager.registerObserver(new TicketDbManager.Observer() {
            @Override
            public void onNewMessages(List<com.teldevo.support.bean.message.Message> newMessages) {
                // Every kind of change re-reads the full unread list instead of passing on the
                // changed message.
                listener.onUnreadMessagesUpdate(getUnreadMessages(manager));
            }

            @Override
            public void onMessageUpdated(com.teldevo.support.bean.message.Message message) {
                listener.onUnreadMessagesUpdate(getUnreadMessages(manager));
            }

            @Override
            public void onMessageDeleted(com.teldevo.support.bean.message.Message message) {
                listener.onUnreadMessagesUpdate(getUnreadMessages(manager));
            }

            @Override
            public void onMessageOfTicketAllRead(String ticketId) {
                listener.onUnreadMessagesUpdate(getUnreadMessages(manager));
            }
        });
    }

    /**
     * Converts stored messages to the public Message type; the timestamp is the message JSON's
     * "timestamp" field, or an empty string when it is absent.
     */
    private static List<Message> getUnreadMessages(TicketDbManager manager) {
        List<Message> messages = new ArrayList<>();
        for (com.teldevo.support.bean.message.Message m : manager.getUnreadMessages()) {
            messages.add(new Message(m.getText(), m.getJson().optString("timestamp")));
        }
        return messages;
    }

    public static int getUnreadMessageCount() {
        // Counts by loading the whole unread list.
        return new TicketDbManager(context).getUnreadMessages().size();
    }

    public static void startFAQs(Activity activity) {
        activity.startActivity(new Intent(activity, FaqActivity.class));
    }

    public static void startConversation(Activity activity) {
        activity.startActivity(new Intent(activity, ChatActivity.class));
    }

    public static void startConversationWithOrderAbnormity(Activity activity, Properties properties) {
        // The properties are saved before the chat opens.
        setProperties(properties);
        startConversation(activity);
    }

    /**
     * Ticket properties, sent as the "properties" object with the login and new tickets.
     */
    public static class Properties {
        /**
         * Each put writes into this object; a repeated key overwrites the earlier value.
         */
        private final JSONObject json = new JSONObject();

        public Properties put(String key, String value) {
            return putValue(key, value);
        }

        public Properties put(String key, int value) {
            return putValue(key, value);
        }

        public Properties put(String key, float value) {
            return putValue(key, value);
        }

        public Properties put(String key, long value) {
            return putValue(key, value);
        }

        /**
         * Returns this so puts can chain; a JSONException, such as one for a NaN float, is printed
         * and that value is skipped.
         */
        private Properties putValue(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }
    }

    public interface NewMessageListener {
        void onUnreadMessagesUpdate(List<Message> unreadMessages);
    }

    /**
     * An unread message from support: its text and its ISO-8601 UTC time.
     */
    public static class Message {
        private final String text;
        private final String timestamp;

        public Message(String text, String timestamp) {
            this.text = text;
            this.timestamp = timestamp;
        }

        public String getText() {
            return text;
        }

        public String getTimestamp() {
            return timestamp;
        }
    }
}
