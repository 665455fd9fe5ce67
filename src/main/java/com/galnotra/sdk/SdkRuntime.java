/*
 * Holds the SDK's process-wide runtime as a lazily created singleton that owns the HTTP engine,
 * thread manager, handler, manager, database-helper and reporter centers, activity stack, event
 * recorder, diagnoser and voucher puller. init builds config from app metadata and an optional
 * local properties file, then calls onCreate on each component. It then moves the state to
 * created, which wakes threads in awaitReady, and runs setupRuntime to configure logging, register
 * login and pay strategies and start the broadcast receivers. The component and config getters
 * other than getStatusCenter throw while the state is still init, so callers must come after init
 * or awaitReady. Remote callbacks wait under generated string keys until a result is dispatched.
 * Local events reach observers as arrays whose first element is the event code.
 */
package com.galnotra.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.Toast;

import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.strategy.login.AutoLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.exception.LilithSDKException;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.logger.LogManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkRuntime {
    /**
     * Lifecycle values held in state. It is init until init() has started every component, created
     * after that, and destroyed after destroy(). Only the move to created wakes awaitReady
     * waiters.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_CREATED = 1;
    public static final int STATE_DESTROYED = 2;

    private static final String TAG = "SDKRuntime";

    /**
     * Shared formatter for month-day and time-with-milliseconds stamps, built once in the static
     * block and set to the device's default time zone.
     */
    public static final SimpleDateFormat LOG_DATE_FORMAT;

    // 初始化状态锁
    private final Lock lock = new ReentrantLock();
    /**
     * Tied to lock. setState signals it when the state becomes created, which releases threads
     * blocked in awaitReady.
     */
    private final Condition readyCondition = lock.newCondition();

    /**
     * Settings read by loadConfig from app metadata, plus the local properties debug override.
     * getWritableConfig hands out this same instance, while getReadableConfig returns a new Bundle
     * filled from it.
     */
    private final Bundle config = new Bundle();
    /**
     * Settings merged in through addOuterConfig. Callers only ever see them as a fresh Bundle from
     * getOuterConfig.
     */
    private final Bundle outerConfig = new Bundle();

    /**
     * Volatile, so the unlocked checks in the getters and the fast path of awaitReady see the
     * value that setState last wrote under lock.
     */
    volatile int state = STATE_INIT;

    private static SdkRuntime instance;
    static final Object INSTANCE_LOCK;
    /**
     * Weak, so the runtime does not keep the context passed to init alive. getContext returns null
     * before init or once the referent has been collected.
     */
    private WeakReference<Context> contextRef;

    // HTTPS
    private HttpRequestEngine httpsEngine;
    // 线程管理
    private ThreadManager threadManager;
    // 异常捕获
    private final CrashHandler crashHandler;
    /**
     * Default uncaught-exception handler that was in place before init installed crashHandler. It
     * is captured first so it is not lost when the default is replaced.
     */
    Thread.UncaughtExceptionHandler previousCrashHandler;

    // Handler中心
    private HandlerFactory handlerCenter;
    // Manager中心
    private ManagerCenter managerCenter;
    // Helper中心
    private DatabaseHelperProvider dbHelperCenter;

    // 上报中心
    private ReportCenter reporterCenter;

    // 回调
    private final Lock callbackLock = new ReentrantLock();
    /**
     * Pending remote callbacks keyed by "timestamp_index" strings from registerCallback. An entry
     * leaves the map when its result is dispatched or when removeCallback is called.
     */
    private final Map<String, RemoteCallback> callbacks = new ConcurrentHashMap<>();

    // Local广播
    private ObserverList eventDispatcher;
    // 状态中心
    private final ActivityStack statusCenter;

    // 事件记录器
    private InputEventRecorder eventRecorder;

    // 诊断上报
    private DiagnoseReporter diagnoser;

    private PullGameVoucher pullGameVoucher;
    // network observer
    private ConnectivityReceiver connectivityReceiver;
    // log observer
    private LogReceiver logReceiver;

    /**
     * 1800000 ms is 30 minutes.
     */
    private static final long TIMEOUT_MILLIS = 1800000L;

    /**
     * Metadata keys copied into config as strings by loadConfig. A key whose value is missing or
     * empty is left out of config rather than stored empty.
     */
    private static final String[] META_STRING_KEYS = new String[] { "lilith_sdk_game_id", "lilith_sdk_wechat_app_id", "lilith_sdk_qq_app_id", "lilith_sdk_payssion_api_key", "lilith_sdk_talking_data_app_id", "lilith_sdk_google_server_client_id", "lilith_sdk_facebook_app_id", "lilith_sdk_facebook_app_invite_url", "lilith_sdk_huawei_abroad_app_id", "lilith_sdk_line_channel_id", "com.twitter.sdk.android.CONSUMER_KEY", "com.twitter.sdk.android.CONSUMER_SECRET" };
    /**
     * Every key here gets a stored value in config, with false passed as the fallback when reading
     * metadata. As a result, the getBoolean defaults in the flag getters only matter before
     * loadConfig runs.
     */
    private static final String[] META_BOOLEAN_KEYS = new String[] { "lilith_sdk_is_develop", "lilith_sdk_is_debug", "lilith_sdk_is_foreign", "lilith_sdk_show_lilith", "lilith_sdk_switcher_login_quick", "lilith_sdk_switcher_login_auto", "lilith_sdk_show_protocol_en", "lilith_sdk_hide_logo", "lilith_sdk_show_ori_protocol", "lilith_sdk_switcher_login_lilith", "lilith_sdk_switcher_login_mobile", "lilith_sdk_switcher_login_wechat", "lilith_sdk_switcher_login_qq", "lilith_sdk_switcher_login_line", "lilith_sdk_switcher_login_twitter", "lilith_sdk_switcher_pay_ali", "lilith_sdk_switcher_pay_wechat", "lilith_sdk_switcher_pay_union", "lilith_sdk_switcher_login_fb", "lilith_sdk_switcher_login_google_plus", "lilith_sdk_switcher_login_google", "lilith_sdk_switcher_pay_google", "lilith_sdk_switcher_pay_play_phone", "lilith_sdk_switcher_pay_my_card", "lilith_sdk_switcher_pay_huawei_abroad", "lilith_sdk_switcher_pay_paypal", "lilith_sdk_switcher_pay_samsung" };
    /**
     * Integer metadata keys. putConfigInt stores one only when the value read is greater than
     * zero.
     */
    private static final String[] META_INT_KEYS = new String[] { "lilith_sdk_report_trac" };

    static {
        synchronized (SdkRuntime.class) {
            // Month-day, then hours, minutes, seconds and milliseconds. There is no year in the
            // pattern.
            LOG_DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            LOG_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
        }

        INSTANCE_LOCK = new Object();
        instance = null;
    }

    /**
     * Creates every component but starts none of them; their onCreate calls run in init. Until
     * then the getters' state guard keeps callers away. The crash handler receives this runtime so
     * it can reach it when an exception arrives.
     */
    private SdkRuntime() {
        super();

        this.httpsEngine = new HttpRequestEngine();
        this.eventDispatcher = new ObserverList<>();
        this.threadManager = new ThreadManager();
        this.handlerCenter = new HandlerFactory();
        this.managerCenter = new ManagerCenter();
        this.dbHelperCenter = new DatabaseHelperProvider();
        this.reporterCenter = new ReportCenter();
        this.statusCenter = new ActivityStack();
        this.eventRecorder = new InputEventRecorder();
        this.diagnoser = new DiagnoseReporter();
        this.pullGameVoucher = new PullGameVoucher();

        this.crashHandler = new CrashHandler(this);
    }

    /**
     * Double-checked lazy creation. The outer check skips locking once the instance exists, and
     * the inner check under the class lock stops two racing first callers from both constructing
     * it.
     */
    public static SdkRuntime getInstance() {
        if (instance == null) {
            synchronized (SdkRuntime.class) {
                if (instance == null) {
                    instance = new SdkRuntime();
                }
            }
        }

        return instance;
    }

    /**
     * Runs one NotifyRunnable built with this runtime, three seconds from now, on a newly created
     * single-thread scheduled executor.
     */
    final void scheduleInit() {
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
        NotifyRunnable notifyRunnable = new NotifyRunnable(this);
        ses.schedule(notifyRunnable, 3, TimeUnit.SECONDS);
    }

    /**
     * The write happens under lock because Condition.signalAll requires holding the lock. Only the
     * created state signals; init and destroyed wake nobody.
     */
    private void setState(int newState) {
        lock.lock();

        try {
            state = newState;
            if (state == STATE_CREATED) {
                readyCondition.signalAll();
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Blocks until init has reached created. The fast path returns without locking. Otherwise the
     * state is checked again under lock, so a signal sent between the first check and taking the
     * lock is not missed. An interrupt is printed and swallowed, so the method can return before
     * the state is created. Only init moves the state to created, so calling this on the thread
     * that must run init blocks that thread for good.
     */
    public void awaitReady() {
        if (state == STATE_CREATED) {
            return;
        }

        lock.lock();

        try {
            if (state != STATE_CREATED) {
                readyCondition.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    public boolean isDevelop() {
        // Like the other flag getters, this reads the live config, so a value written through
        // getWritableConfig takes effect immediately.
        return config.getBoolean("lilith_sdk_is_develop", false);
    }

    public boolean isDebug() {
        return config.getBoolean("lilith_sdk_is_debug", false);
    }

    public boolean isForeign() {
        return config.getBoolean("lilith_sdk_is_foreign", false);
    }

    public boolean isShowLilith() {
        // The true default only applies while the key is absent, because loadConfig stores a value
        // for this key as one of META_BOOLEAN_KEYS.
        return config.getBoolean("lilith_sdk_show_lilith", true);
    }

    /**
     * 是否隐藏Logo
     */
    public boolean isHideLogo() {
        return config.getBoolean("lilith_sdk_hide_logo", false);
    }

    public boolean isPartnerEdition() {
        // Reads the show_ori_protocol key. Nothing in the shown code stores a key named after the
        // edition itself.
        return config.getBoolean("lilith_sdk_show_ori_protocol", false);
    }

    /**
     * 是否显示协议
     */
    public boolean isShowProtocol() {
        // This key is not in META_BOOLEAN_KEYS, so loadConfig never stores it. The method returns
        // true unless something writes the key through getWritableConfig.
        return config.getBoolean("lilith_sdk_show_protocol", true);
    }

    public boolean isShowProtocolEn() {
        return config.getBoolean("lilith_sdk_show_protocol_en", false);
    }

    public Context getContext() {
        // Returns null before init, and also after the weakly held context has been collected.
        return this.contextRef == null ? null : this.contextRef.get();
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        Context context = getContext();
        // Returns null instead of throwing when there is no live context, so callers must
        // null-check the result.
        return context == null ? null : context.getSharedPreferences(name, mode);
    }

    public String getPackageName() {
        Context context = getContext();
        return context == null ? null : context.getPackageName();
    }

    public HttpRequestEngine getHttpsEngine() {
        // The guard only rejects the init state. After destroy the getter still returns the same
        // engine, whose onDestroy has already run.
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find HttpRequestEngine before create!");
        }

        return this.httpsEngine;
    }

    public ThreadManager getThreadManager() {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find ThreadManager before create!");
        }

        return this.threadManager;
    }

    public BaseProtoHandler getHandler(int type) {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find Handler before create!");
        }

        // The entry for type is cast to BaseProtoHandler. An entry of another class throws
        // ClassCastException here, not at the call site.
        return (BaseProtoHandler) this.handlerCenter.get(type);
    }

    public HandlerFactory getHandlerCenter() {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find Handler Center before create!");
        }

        return this.handlerCenter;
    }

    public BaseManager getManager(int type) {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find Manager before create!");
        }

        // Same cast-on-lookup as getHandler. setupRuntime relies on entry 2 being a
        // VersionCheckManager.
        return (BaseManager) this.managerCenter.get(type);
    }

    public ManagerCenter getManagerCenter() {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find Manager Center before create!");
        }

        return this.managerCenter;
    }

    public SQLiteOpenHelper getDBHelper(int type) {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find DBHelper before create!");
        }

        // The entry is cast to SQLiteOpenHelper. Opening the database is left to the caller.
        return (SQLiteOpenHelper) this.dbHelperCenter.get(type);
    }

    public BaseReporter getReporter(int type) {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find Reporter before create!");
        }

        // The entry is cast to BaseReporter. The reporters are initialised by
        // reporterCenter.initReporters in setupRuntime, which runs after the state becomes
        // created.
        return (BaseReporter) this.reporterCenter.get(type);
    }

    public ReportCenter getReporterCenter() {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find ReporterCenter before create!");
        }

        return this.reporterCenter;
    }

    public InputEventRecorder getEventRecorder() {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find EventRecorder before create!");
        }

        return this.eventRecorder;
    }

    public DiagnoseReporter getDiagnoser() {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find Diagnoser before create!");
        }

        return this.diagnoser;
    }

    public Bundle getReadableConfig() {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find readable ConfigInfo before create!");
        }

        // A new Bundle filled with putAll. Adding or removing keys on the result leaves config
        // untouched, but the values themselves are shared references.
        Bundle readableConfig = new Bundle();
        readableConfig.putAll(this.config);

        return readableConfig;
    }

    public Bundle getWritableConfig() {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find writable ConfigInfo before create!");
        }

        // The live Bundle. Writes here change every flag getter and all later readable copies.
        return this.config;
    }

    public Bundle getOuterConfig() {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find OuterConfigInfo before create!");
        }
        // Same copy approach as getReadableConfig, so callers cannot add keys to outerConfig
        // except through addOuterConfig.
        Bundle readableConfig = new Bundle();
        readableConfig.putAll(this.outerConfig);
        return readableConfig;
    }

    public PullGameVoucher getPullGameVoucher() {
        if (this.state == STATE_INIT) {
            throw new LilithSDKException("Can not find PullGameVoucher before create!");
        }

        return this.pullGameVoucher;
    }

    public ActivityStack getStatusCenter() {
        // Unlike the other component getters, this has no state guard and works before init.
        return this.statusCenter;
    }

    public void sendBroadcast(Intent intent) {
        Context context = getContext();

        // The broadcast is dropped silently when there is no live context.
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Prepends the event code so observers get a single array. For example, dispatchEvent(7, "a",
     * b) notifies with [7, "a", b]. Null or empty args gives just [7], with the code boxed as an
     * Integer.
     */
    public void dispatchEvent(int event, Object... args) {
        int size = args == null ? 0 : args.length;
        Object[] argArray = new Object[size + 1];
        int i = 0;
        argArray[i] = event;
        for (i = 0; i < size; ++i) {
            argArray[i + 1] = args[i];
        }
        this.eventDispatcher.notifyObservers(argArray);
    }

    /**
     * Null observers are ignored. Each overload passes the observer to the matching ObserverList
     * registration.
     */
    public void addEventListener(Observer2 observer) {
        if (observer == null) {
            return;
        }

        this.eventDispatcher.addObserver(observer);
    }

    /**
     * Same as the plain overload, but the type value is handed to ObserverList along with the
     * observer.
     */
    public void addEventListener(Observer2 observer, int type) {
        if (observer == null) {
            return;
        }

        this.eventDispatcher.addObserver(observer, type);
    }

    /**
     * Same as the plain overload, but the Handler is handed to ObserverList along with the
     * observer.
     */
    public void addEventListener(Observer2 observer, Handler handler) {
        if (observer == null) {
            return;
        }

        this.eventDispatcher.addObserverWithHandler(observer, handler);
    }

    /**
     * Null observers are ignored here as well.
     */
    public void removeEventListener(Observer2 observer) {
        if (observer == null) {
            return;
        }

        this.eventDispatcher.removeObserver(observer);
    }

    /**
     * Posts a ProcessKiller built with this runtime to the main looper, to run after delay
     * milliseconds. The runnable never runs on the calling thread.
     */
    public void runOnMainDelayed(long delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        ProcessKiller runnable = new ProcessKiller(this);
        handler.postDelayed(runnable, delay);
    }

    /**
     * Builds a key of the form currentMillis_n, where n is one more than the largest index already
     * used for the same millisecond. Two registrations at millisecond 500 get "500_1" and then
     * "500_2"; keys from other milliseconds are ignored. The scan and the put both run under
     * callbackLock, so concurrent registrations cannot pick the same key. A null callback stores
     * nothing and returns null.
     */
    public String registerCallback(RemoteCallback callback) {
        String key = null;
        this.callbackLock.lock();

        try {
            if (callback != null) {
                long timestamp = System.currentTimeMillis();
                int index = 0;

                Iterator it = this.callbacks.keySet().iterator();

                while (it.hasNext()) {
                    String k = (String) it.next();
                    Pair<Long, Integer> parts = this.parseCallbackKey(k);
                    // parts.first is a Long that is unboxed for the comparison. A key that fails
                    // to parse gives null and is skipped.
                    if (parts != null && parts.first == timestamp && index < parts.second) {
                        index = parts.second;
                    }
                }

                index += 1;
                key = String.valueOf(timestamp) + "_" + String.valueOf(index);
                this.callbacks.put(key, callback);
            }
        } finally {
            this.callbackLock.unlock();
        }

        return key;
    }

    /**
     * Returns the removed callback, or null when the key is unknown or was already dispatched.
     */
    public RemoteCallback removeCallback(String key) {
        this.callbackLock.lock();

        try {
            return this.callbacks.remove(key);
        } finally {
            this.callbackLock.unlock();
        }
    }

    /**
     * Delivers at most once per key. The finally block removes the entry whether onResult returns
     * or throws RemoteException, so a second dispatch with the same key finds nothing. The initial
     * get runs outside callbackLock and relies on the ConcurrentHashMap for the read.
     */
    public void dispatchCallbackResult(String key, boolean success, int resultCode, Bundle result) {
        RemoteCallback callback = this.callbacks.get(key);
        if (callback != null) {
            try {
                callback.onResult(success, resultCode, result);
            } catch (RemoteException e) {
                LogUtils.w("SDKRuntime", "warning:", e);
            } finally {
                this.callbackLock.lock();

                try {
                    this.callbacks.remove(key);
                } finally {
                    this.callbackLock.unlock();
                }
            }
        }

    }

    /**
     * Splits on underscores and parses the first two parts, so "500_3" becomes (500, 3). Empty
     * keys, keys with fewer than two parts and non-numeric parts all give null; only the
     * non-numeric case is logged.
     */
    private Pair<Long, Integer> parseCallbackKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        } else {
            String[] keyArr = key.split("_");
            if (keyArr != null && keyArr.length >= 2) {
                Pair pair = null;

                try {
                    pair = new Pair(Long.parseLong(keyArr[0]), Integer.parseInt(keyArr[1]));
                } catch (NumberFormatException e) {
                    LogUtils.w("SDKRuntime", "warning:", e);
                }

                return pair;
            } else {
                return null;
            }
        }
    }

    /**
     * The full setup runs only for a non-null context while the state is init. Every call with a
     * non-null context, including repeats, still runs setupRuntime, so repeating init repeats that
     * work. A null context does nothing beyond the timing log.
     */
    public void init(Context context) {
        long startTime = System.currentTimeMillis();

        if (context != null) {
            if (this.state == STATE_INIT) {
                // Saved before the replacement so that the handler that was previously installed
                // remains reachable.
                this.previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(this.crashHandler);
                this.contextRef = new WeakReference<>(context);
                // Throws when the app id is missing. At that point the crash handler and context
                // are already set, and the state stays init.
                this.loadConfig(context);
                // Must follow loadConfig. The local file can only force debug on, overriding
                // whatever the metadata gave.
                this.loadLocalProperties();

                // 获取网络初始状态, 监听状态变化
                connectivityReceiver = new ConnectivityReceiver();
                // The network is read once before registering, so the first change event already
                // has a previous value to report.
                connectivityReceiver.refreshNetworkInfo();
                context.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

                this.threadManager.onCreate();
                this.httpsEngine.onCreate();
                this.handlerCenter.onCreate();
                this.managerCenter.onCreate();
                this.dbHelperCenter.onCreate();
                this.reporterCenter.onCreate();
                this.statusCenter.onCreate();
                this.eventRecorder.onCreate();
                this.diagnoser.onCreate();
                this.pullGameVoucher.onCreate();

                // Set only after every component's onCreate has returned, so the getters stop
                // throwing only once all components have started.
                this.setState(STATE_CREATED);
            }

            // Runs after the state is created because it calls guarded members such as the manager
            // and reporter centers.
            this.setupRuntime(context);
        }

        LogUtils.d("SDKRuntime", "Create finished, interval = " + (System.currentTimeMillis() - startTime));
    }

    private void putConfigString(Context context, Bundle bundle, String keyName) {
        // Values that are empty or missing are skipped, so absent keys stay absent rather than
        // being stored as empty strings.
        if (context != null && bundle != null && !TextUtils.isEmpty(keyName)) {
            String value = AppUtils.getConfigValue(context, keyName, null);
            if (!TextUtils.isEmpty(value)) {
                bundle.putString(keyName, value);
            }

        }
    }

    private void putConfigBoolean(Context context, Bundle bundle, String keyName) {
        if (context != null && bundle != null && !TextUtils.isEmpty(keyName)) {
            // Always stores a value when the arguments are valid, unlike the string and int
            // variants.
            bundle.putBoolean(keyName, AppUtils.getConfigValue(context, keyName, false));
        }
    }

    private void putConfigInt(Context context, Bundle bundle, String keyName) {
        if (context != null && bundle != null && !TextUtils.isEmpty(keyName)) {
            int value = AppUtils.getConfigValue(context, keyName, 0);
            // Zero and negative values are not stored, so a later getInt falls back to its own
            // default.
            if (value > 0) {
                bundle.putInt(keyName, value);
            }
        }
    }

    /**
     * Fills config from app metadata. The package name and a mandatory app id come first, then the
     * boolean, int and string key lists, and finally the QQ app id is normalised.
     */
    private void loadConfig(Context context) {
        if (context == null) {
            return;
        }

        // Config global
        this.config.putString("pack_name", context.getPackageName());
        String appId = AppUtils.getConfigValue(context, "lilith_sdk_app_id", null);
        // An empty or missing app id aborts init with an exception that points at the resource
        // file where it is expected.
        if (TextUtils.isEmpty(appId)) {
            throw new LilithSDKException("Please specify app id for lilith sdk in your config file(/res/values/lilith_sdk_meta_info.xml)...");
        }
        this.config.putString("app_id", appId);

        // Read as an Integer from manifest meta-data and stored only when present, so its absence
        // leaves no key behind.
        Integer gmsOptVer = AppUtils.getMetaValue(context, "com.google.android.gms.version", Integer.class, null);
        if (gmsOptVer != null) {
            this.config.putInt("com.google.android.gms.version", gmsOptVer);
        }

        for (String key : META_BOOLEAN_KEYS) {
            this.putConfigBoolean(context, this.config, key);
        }

        for (String key : META_INT_KEYS) {
            this.putConfigInt(context, this.config, key);
        }

        for (String key : META_STRING_KEYS) {
            this.putConfigString(context, this.config, key);
        }

        // Normalises the stored value. One that matches the regex's literal prefix followed by
        // non-whitespace is replaced by the part after the prefix. Any other value is kept as
        // read.
        String qqAppId = this.config.containsKey("lilith_sdk_qq_app_id") ? this.config.getString("lilith_sdk_qq_app_id") : null;
        if (!TextUtils.isEmpty(qqAppId)) {
            // 去除QQ前缀
            Matcher matcher = Pattern.compile("^tencent(\\S+)$").matcher(qqAppId);

            if (matcher.matches()) {
                qqAppId = matcher.group(1);

                if (!TextUtils.isEmpty(qqAppId)) {
                    this.config.putString("lilith_sdk_qq_app_id", qqAppId);
                }
            }
        }
    }

    /**
     * Reads lilith_sdk_local.properties from AssetCopier's directory when that file exists. Only
     * an is_debug value equal to "true" after trimming has any effect, and it can only turn debug
     * on. Read errors are logged and ignored, so a broken file leaves config as loadConfig built
     * it.
     */
    private void loadLocalProperties() {
        String dirPath = AssetCopier.getDirPath();
        // The directory path is joined by plain concatenation, so it must already end with a
        // separator.
        String filePath = dirPath + "lilith_sdk_local.properties";

        File localProperties = new File(filePath);

        if (localProperties.exists()) {
            BufferedInputStream bis = null;

            try {
                bis = new BufferedInputStream(new FileInputStream(localProperties));
                Properties properties = new Properties();
                properties.load(bis);

                String value = properties.getProperty("lilith_sdk_is_debug");
                if (!TextUtils.isEmpty(value) && "true".equals(value.trim())) {
                    this.config.putBoolean("lilith_sdk_is_debug", true);
                }

            } catch (IOException e) {
                LogUtils.w("SDKRuntime", "warning:", e);
            } finally {
                // Closed in finally, so the stream is released whether loading succeeded or
                // failed.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        LogUtils.w("SDKRuntime", "warning:", e);
                    }
                }

            }

        }
    }

    /**
     * Copies pack_name, app_id and game_id from a config copy into params. It throws before init
     * through getReadableConfig. A missing game id is passed to the map as a null value.
     */
    public void fillBaseParams(Map<String, String> params) {
        if (params == null) {
            return;
        }

        Bundle bundle = this.getReadableConfig();
        params.put("pack_name", bundle.getString("pack_name"));
        params.put("app_id", bundle.getString("app_id"));
        params.put("game_id", bundle.getString("lilith_sdk_game_id"));

    }

    /**
     * Same three fields as fillBaseParams. JSONObject.put with a null value removes the name, so a
     * missing game id leaves game_id out of the JSON. A JSONException is printed and skips the
     * remaining puts.
     */
    public void fillBaseJson(JSONObject json) {
        if (json == null) {
            return;
        }

        Bundle bundle = this.getReadableConfig();

        try {
            json.put("pack_name", bundle.getString("pack_name"));
            json.put("app_id", bundle.getString("app_id"));
            json.put("game_id", bundle.getString("lilith_sdk_game_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Merges into outerConfig, overwriting existing keys of the same name. There is no state
     * guard, so this works before init.
     */
    public void addOuterConfig(Bundle outerConfig) {
        if (null != outerConfig) {
            this.outerConfig.putAll(outerConfig);
        }
    }

    /**
     * Host overrides from assets apply only when ActionRegistry.ApiConstants.useCustomHost is set. Unparsable
     * JSON is printed and ignored. A bi_host override also goes to LogManager, and that must
     * happen before LogManager.onCreate below.
     */
    private void setupRuntime(Context context) {
        // 按assets中的配置覆盖host
        if (ActionRegistry.ApiConstants.useCustomHost) {
            // Read from the app's assets.
            String localOverridePath = "lilith_sdk_override_configs.json";
            String localConfig = AppUtils.readStringFromAssets(context, localOverridePath);
            if (!TextUtils.isEmpty(localConfig)) {
                JSONObject localJson = null;
                try {
                    localJson = new JSONObject(localConfig);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (null != localJson) {
                    // Only the keys present in the JSON override anything; a file with neither key
                    // changes nothing.
                    if (localJson.has("host")) {
                        ActionRegistry.ApiConstants.customHost = localJson.optString("host");
                    }
                    if (localJson.has("bi_host")) {
                        LogManager.getInstance().setOverrideLogHost(localJson.optString("bi_host"));
                    }
                }
            }
        }

        // isDebug already includes the local properties override, because init loads that file
        // before calling setupRuntime.
        LogManager.getInstance().setDebug(isDebug());
        LogManager.getInstance().setChannelId(AppUtils.getChannelID(getContext()));
        LogManager.getInstance().setLogProcessListener(new LogArgsProcessor(this, context));
        LogManager.getInstance().onCreate(LilithSDK.getInstance().getApplication());
        // Only the SDK process reports init to LogManager. Any other process just logs which
        // branch it took.
        if (LilithSDK.getInstance().isSDKProcess()) {
            LogManager.getInstance().reportInit();
            Log.d("LogManager", "sdk process: report init");
        } else {
            Log.d("LogManager", "mainProcess: report init");
        }

        // 注册策略
        this.registerStrategies();

        this.managerCenter.createAll();
        // Reporters are initialised after the managers are created, once the state is already
        // created.
        this.reporterCenter.initReporters();

        ActivityInfo info = AppUtils.getMainActivityInfo(context);
        // Skipped when no main activity info is found, leaving BaseActivity's default orientation
        // unchanged.
        if (null != info) {
            BaseActivity.setDefaultOrientation(info.screenOrientation);
        }
        // Both toasts use the application context, and they appear on every setupRuntime call made
        // while debug is on.
        if (this.isDebug() && context != null) {
            Toast.makeText(context.getApplicationContext(), "Attention!Debug Mode!!DONT PUBLISH THIS!!", Toast.LENGTH_SHORT).show();
            Toast.makeText(context.getApplicationContext(), "SDK Version: " + AppUtils.getSDKVersionName(context.getApplicationContext()) + "(" + AppUtils.getSDKVersionCode(context.getApplicationContext()) + ")", Toast.LENGTH_SHORT).show();
        }

        // The manager center's entry 2 is cast to VersionCheckManager, and the check starts again
        // each time setupRuntime runs.
        VersionCheckManager versionCheck = (VersionCheckManager) this.managerCenter.get(2);
        versionCheck.startCheck();

        File nativeTomb = new File(context.getFilesDir(), "native_tomb");
        // Only when a native_tomb file exists in the app's files directory is a NativeCrashReader
        // started on it.
        if (nativeTomb.exists()) {
            NativeCrashReader nativeCrashReader = new NativeCrashReader(this, nativeTomb);
            nativeCrashReader.start();
        }

        // broadcast
        this.logReceiver = new LogReceiver();
        // The action comes from ActionRegistry for this context, and LogReceiver compares incoming
        // actions against the same value.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionRegistry.ExtraKeys.getErrorLogPackageName(context));
        context.registerReceiver(logReceiver, filter);

        //开启H5调试
        if (AppUtils.isDebuggable(context) && Build.VERSION.SDK_INT >= 19) {
            // Enabled only for debuggable apps on API 19 or higher, the level where this WebView
            // method exists.
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Auto and Facebook login are registered in every case. isForeign then picks one of two sets
     * of login and pay strategies. The name-based calls pass class names as strings instead of
     * class literals.
     */
    private void registerStrategies() {
        // 注册登录和支付策略
        StrategyRegistry.registerLoginStrategy(LoginType.TYPE_AUTO_LOGIN, AutoLoginStrategy.class);
        StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_FACEBOOK_LOGIN, "com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy");
        if (this.isForeign()) {
            StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_QUICK_LOGIN, "com.galnotra.sdk.abroad.strategy.login.AbroadQuickLoginStrategy");
            StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_LILITH_LOGIN, "com.galnotra.sdk.abroad.strategy.login.AbroadLilithLoginStrategy");
            StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_GOOGLE_LOGIN, "com.galnotra.sdk.base.strategy.login.google.GoogleLoginStrategy");
            StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_LINE_LOGIN, "com.galnotra.sdk.base.strategy.login.line.LineLoginStrategy");
            StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_TWITTER_LOGIN, "com.galnotra.sdk.base.strategy.login.twitter.TwitterLoginStrategy");
            StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_GOOGLE_PLUS_OR_GAMES_LOGIN, "com.galnotra.sdk.base.strategy.login.google_plus.GooglePlusLoginStrategy");

            StrategyRegistry.registerPayStrategyByName(PayType.TYPE_GOOGLE, "com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy");
            StrategyRegistry.registerPayStrategyByName(PayType.TYPE_PLAY_PHONE, "com.galnotra.sdk.base.strategy.pay.playphone.PlayPhonePayStrategy");
            StrategyRegistry.registerPayStrategyByName(PayType.TYPE_MY_CARD, "com.galnotra.sdk.base.strategy.pay.mycard.MyCardPayStrategy");
            StrategyRegistry.registerPayStrategyByName(PayType.TYPE_HUAWEI_ABROAD, "com.galnotra.sdk.base.strategy.pay.payhuawei.abroad.HuaweiAbroadPayStrategy");
            StrategyRegistry.registerPayStrategyByName(PayType.TYPE_SAMSUNG, "com.galnotra.sdk.base.strategy.pay.samsung.SamsungPayStrategy");
        } else {
            StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_QUICK_LOGIN, "com.galnotra.sdk.domestic.strategy.login.DomesticQuickLoginStrategy");
            StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_LILITH_LOGIN, "com.galnotra.sdk.domestic.strategy.login.DomesticLilithLoginStrategy");
            StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_MOBILE_LOGIN, "com.galnotra.sdk.domestic.strategy.login.MobileLoginStrategy");
            StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_WECHAT_LOGIN, "com.galnotra.sdk.base.strategy.login.wechat.WeChatLoginStrategy");
            StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_QQ_LOGIN, "com.galnotra.sdk.base.strategy.login.qq.QQLoginStrategy");

            StrategyRegistry.registerPayStrategyByName(PayType.TYPE_ALI, "com.galnotra.sdk.base.strategy.pay.ali.AliPayStrategy");
            StrategyRegistry.registerPayStrategyByName(PayType.TYPE_WECHAT, "com.galnotra.sdk.base.strategy.pay.wechat.WechatPayStrategy");
            StrategyRegistry.registerPayStrategyByName(PayType.TYPE_UNION, "com.galnotra.sdk.base.strategy.pay.union.UnionPayStrategy");
            StrategyRegistry.registerPayStrategyByName(PayType.TYPE_PAYSSION, "com.galnotra.sdk.base.strategy.pay.paypayssion.PayssionPayStrategy");
            StrategyRegistry.registerPayStrategyByName(PayType.TYPE_PAYPAL, "com.galnotra.sdk.base.strategy.pay.paypal.PaypalPayStrategy");
        }
    }

    /**
     * Sets the state to destroyed first. The getters keep returning components afterwards, because
     * they only reject init. The receivers are unregistered through the runtime's current context,
     * and LogManager is torn down last.
     */
    public void destroy() {
        this.setState(STATE_DESTROYED);

        this.httpsEngine.onDestroy();
        this.eventDispatcher.clear();
        this.handlerCenter.onDestroy();
        this.managerCenter.onDestroy();
        this.dbHelperCenter.onDestroy();
        this.reporterCenter.onDestroy();
        this.threadManager.onDestroy();
        this.statusCenter.onDestroy();
        this.eventRecorder.onDestroy();
        this.diagnoser.onDestroy();
        // 注销broadcast
        if (null != connectivityReceiver) {
            SdkRuntime.getInstance().getContext().unregisterReceiver(connectivityReceiver);
        }
        if (null != logReceiver) {
            SdkRuntime.getInstance().getContext().unregisterReceiver(logReceiver);
        }

        LogManager.getInstance().onDestory();
    }

    /**
     * Reads the app id from metadata again, rather than from config, and uses it as pool_id; it
     * returns quietly when the value is empty. The task is posted to ThreadManager's worker
     * handler, so this throws before init through getThreadManager.
     */
    public void requestPoolInfo(int type, int pullSrc) {
        String poolId = AppUtils.getConfigValue(this.getContext(), "lilith_sdk_app_id", null);
        if (TextUtils.isEmpty(poolId)) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("pool_id", poolId);
        BitmapDownloadCallback callback = new BitmapDownloadCallback(this, type, pullSrc);
        ShareLinkTask task = new ShareLinkTask(this, params, callback);
        this.getThreadManager().getWorkerHandler().post(task);
    }

    /**
     * Broadcasts type 25 with the success flag and the local path on the action that
     * ActionRegistry gives for the context. It is dropped when there is no live context.
     */
    void sendQrCodeResult(boolean success, String localPath) {
        Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(getContext()));
        intent.putExtra("type", 25);
        intent.putExtra("success", success);
        intent.putExtra("qrcode_inside_path", localPath);
        this.sendBroadcast(intent);
    }

    /**
     * Keeps the last network snapshot and turns each connectivity change into an event for the
     * runtime's observers.
     */
    final class ConnectivityReceiver extends BroadcastReceiver {
        private NetworkInfo networkInfo;

        private ConnectivityReceiver() {
            super();
        }

        public void refreshNetworkInfo() {
            // Reads through the runtime's weak context, so the snapshot is taken from whichever
            // context init stored.
            this.networkInfo = DeviceUtils.getNetworkInfo(getContext());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // On each change it swaps in a new snapshot and notifies observers with [101,
            // previous, current], which lets listeners compare the two network states.
            if (intent != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                NetworkInfo prev = this.networkInfo;
                this.refreshNetworkInfo();
                // 分发网络变化事件
                eventDispatcher.notifyObservers(new Object[]{Integer.valueOf(101), prev, networkInfo});
            }
        }
    }

    /**
     * Static, so it holds no runtime reference. It forwards a log only when the action matches and
     * both the log_type and log_info extras are present.
     */
    final static class LogReceiver extends BroadcastReceiver {

        private LogReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) return;
            String action = intent.getAction();
            if (ActionRegistry.ExtraKeys.getErrorLogPackageName(context).equals(action)) {
                String logType = intent.hasExtra("log_type") ? intent.getStringExtra("log_type") : null;
                String logInfo = intent.hasExtra("log_info") ? intent.getStringExtra("log_info") : null;
                if (null != logType && null != logInfo) {
                    LogUtils.re(logType, logInfo);
                }
            }
        }
    }
}
