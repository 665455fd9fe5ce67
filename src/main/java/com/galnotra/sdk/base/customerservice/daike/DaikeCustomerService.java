/*
 * Connects the game's customer-service interface to the Support library. initialize reads the
 * token, secret, app id and email settings from app config, starts Support, logs in with a
 * device-based id and registers for unread-message callbacks. It then sets the initialized flag
 * under a lock and signals waiters. setCustomerServiceListener stores the listener and starts an
 * InitTask with this service; the static getters expose the listener, flag, lock and condition to
 * other classes. Each show method does nothing until initialized; otherwise it builds properties
 * and tags from device, user, bundle and pending-payment data, pushes them to Support, then opens
 * the screen.
 */
package com.galnotra.sdk.base.customerservice.daike;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.teldevo.support.Support;
import com.galnotra.sdk.AbstractLilithSDK;
import com.galnotra.sdk.CustomerServiceInterface;
import com.galnotra.sdk.CustomerServiceProxy;
import com.galnotra.sdk.InitTask;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.UnreadMessagesTask;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements Support.NewMessageListener so that registerNewMessageCallback(this) in initialize
 * routes unread-message updates to onUnreadMessagesUpdate.
 */
public class DaikeCustomerService extends CustomerServiceProxy implements Support.NewMessageListener {
    private static final String TAG = "DaikeCustomerService";

    // 初始化标志
    private boolean initialized = false;
    private CustomerServiceInterface.CustomerServiceListener listener;
    /**
     * Used only in initialize, where the switch of initialized to true and signalAll happen while
     * holding this lock; other classes reach it through getLock and getCondition.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    /**
     * Carries the two results of buildParams, which every show method applies through
     * Support.setProperties and Support.setTags.
     */
    static class ConversationParams {
        Support.Properties properties;
        List<String> tags;

        private ConversationParams() {
        }
    }

    @Override
    public void onUnreadMessagesUpdate(List<Support.Message> unreadMessages) {
        if (listener != null) {
            // The listener is checked when the callback arrives; UnreadMessagesTask is posted to
            // the main looper, so its work runs on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new UnreadMessagesTask(this, unreadMessages));
        }
    }

    @Override
    public void showRate(Activity activity, String domain, CustomerServiceInterface.RateActionListener listener) {

    }

    @Override
    protected void initialize(Context context) {
        // Cleared first so that returning early on a null SDK leaves the service uninitialized and
        // the show methods do nothing.
        initialized = false;
        AbstractLilithSDK sdk = getSdk();
        if (sdk == null) {
            return;
        }
        String token = AppUtils.getConfigValue(context, "lilith_sdk_daike_token", null);
        String secret = AppUtils.getConfigValue(context, "lilith_sdk_daike_secret", null);
        String appId = AppUtils.getConfigValue(context, "lilith_sdk_daike_app_id", null);
        Support.initialize(sdk.getApplication(), token, secret, appId);
        // 设置 Email 相关配置
        boolean emailEnable = AppUtils.getConfigValue(context, "lilith_sdk_daike_email_enable", true);
        String emailAddr = AppUtils.getConfigValue(context, "lilith_sdk_daike_email_addr", "");
        Support.setEmailAddr(emailEnable, emailAddr);
        // Support login uses a device-derived id; the game account id goes to Support separately
        // as the "lilith ID" property in buildParams.
        String userId = DeviceUtils.getEmulatorCompatUniqueId(sdk.getApplication());// 设置用户 ID
        Support.login(userId, null, null);
        Support.registerNewMessageCallback(this);
        // Setting the flag and calling signalAll under the lock wakes every thread waiting on
        // condition, and those threads then see initialized as true.
        lock.lock();
        try {
            initialized = true;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void deinitialize() {
        // Only the flag is cleared, so the show methods return early until initialize runs again.
        initialized = false;
    }

    @Override
    public int getUnreadMsgCount() {
        int count = Support.getUnreadMessageCount();
        return count;
    }

    @Override
    public void setCustomerServiceListener(CustomerServiceInterface.CustomerServiceListener listener) {
        this.listener = listener;
        // Each call starts a new InitTask, even if the service is already initialized.
        startInitTask();
    }

    /**
     * 设置语言
     */
    @Override
    public void setLocale(Locale locale) {
        if (locale == null) {
            return;
        }
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        // Locale("zh", "CN") gives "zh_CN"; Locale("en") has an empty country and gives just "en".
        if (TextUtils.isEmpty(country)) {
            Support.setLanguage(lang);
        } else {
            Support.setLanguage(lang + "_" + country);
        }
    }

    /**
     * 显示常见问题列表
     *
     * @param activity       显示常见问题列表的Activity
     * @param gameInfoBundle 提交用的游戏数据
     */
    @Override
    public void showFAQs(Activity activity, Bundle gameInfoBundle) {
        if (!initialized) {
            return;
        }
        // The bundle is kept so that a later showConversationWithOrderAbnormity call reuses it.
        this.gameInfoBundle = gameInfoBundle;
        ConversationParams params = buildParams(gameInfoBundle);
        Support.setProperties(params.properties);
        Support.setTags(params.tags);
        Support.startFAQs(activity);
    }

    @Override
    public void showConversation(Activity activity, Bundle gameInfoBundle) {
        if (!initialized) {
            return;
        }
        this.gameInfoBundle = gameInfoBundle;
        ConversationParams params = buildParams(gameInfoBundle);
        Support.setProperties(params.properties);
        Support.setTags(params.tags);
        Support.startConversation(activity);
    }

    @Override
    public void showConversationWithOrderAbnormity(Activity activity) {
        if (!initialized) {
            return;
        }
        // Uses the last bundle from showFAQs, showConversation or saveExtraInfo. It may be null,
        // and buildParams then adds only device, user and payment data.
        ConversationParams params = buildParams(gameInfoBundle);
        Support.setProperties(params.properties);
        Support.setTags(params.tags);
        Support.startConversationWithOrderAbnormity(activity, params.properties);
    }

    @Override
    public void saveExtraInfo(Bundle extra) {
        this.gameInfoBundle = extra;
    }

    /**
     * Properties come from the Android ID, timezone name, current user's app uid and bundle
     * entries. Tags come from the bundle's "tags" list plus "transaction" when payments are
     * pending.
     */
    private ConversationParams buildParams(Bundle bundle) {
        Support.Properties propertis = new Support.Properties();
        // 添加 Android ID
        AbstractLilithSDK sdk = getSdk();
        if (sdk != null) {
            propertis.put("android id", DeviceUtils.getAndroidId(sdk.getApplication()));
        }
        String systemTime = DeviceUtils.getTimezoneName();
        if (!TextUtils.isEmpty(systemTime)) {
            propertis.put("system time", systemTime);
        }
        User user = LilithSDK.getInstance().queryCurrentUser();
        if (user != null) {
            propertis.put("lilith ID", user.getAppUid());
        }
        List<String> tags = new ArrayList<>();
        // 处理Bundle中的数据
        if (bundle != null && !bundle.isEmpty()) {
            Set<String> keys = bundle.keySet();
            for (String k : keys) {
                // The "tags" entry goes to the tag list, not to properties, and a missing or empty
                // list adds nothing.
                if ("tags".equals(k)) {
                    List<String> tagList = bundle.getStringArrayList(k);
                    if (tagList != null && !tagList.isEmpty()) {
                        tags.addAll(tagList);
                    }
                    continue;
                }
                if (TextUtils.isEmpty(k)) {
                    continue;
                }
                Object value = bundle.get(k);
                // Only String, Integer and Float values become properties; other value types and
                // null values are dropped.
                if (value instanceof String) {
                    String v = (String) value;
                    propertis.put(k, v);
                } else if (value instanceof Integer) {
                    int v = (int) value;
                    propertis.put(k, v);
                } else if (value instanceof Float) {
                    float v = (float) value;
                    propertis.put(k, v);
                }
            }
        }
        // 处理未处理的交易数据
        List<String> payments = LilithSDK.getInstance().getUnHandledTransactions();
        // With pending ids ["a1", "b2"], "transaction" is added to the tags and "transaction id"
        // becomes "a1,b2", because the comma is skipped after the last id.
        if (payments != null && !payments.isEmpty()) {
            tags.add("transaction");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < payments.size(); i++) {
                sb.append(payments.get(i));
                if (i < payments.size() - 1) {
                    sb.append(",");
                }
            }
            propertis.put("transaction id", sb.toString());
        }
        ConversationParams params = new ConversationParams();
        params.properties = propertis;
        params.tags = tags;
        return params;
    }

    private void startInitTask() {
        InitTask task = new InitTask(this);
        task.start();
    }

    /**
     * Static accessors read the private state of a given instance, including the lock and
     * condition that initialize signals.
     */
    public static CustomerServiceInterface.CustomerServiceListener getListener(DaikeCustomerService service) {
        return service.listener;
    }

    public static boolean getInitialized(DaikeCustomerService service) {
        return service.initialized;
    }

    public static Lock getLock(DaikeCustomerService service) {
        return service.lock;
    }

    public static Condition getCondition(DaikeCustomerService service) {
        return service.condition;
    }
}
