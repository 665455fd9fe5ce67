/*
 * Acts as a singleton facade that the host app drives in two processes. In the process whose name
 * is the package name plus ":lilith_sdk" it only starts SdkRuntime. In the main process it
 * installs a crash handler, loads a customer-service implementation by reflection, registers two
 * broadcast receivers and binds SDKRemoteService. Almost every public call is forwarded to the
 * bound RemoteService; while that is null, locale, orientation and config are parked in
 * PendingConfig and lifecycle bundles are queued in pendingTasks, which flushPendingState drains
 * once remoteService is set. Events come back as broadcasts whose integer "type" extra
 * SdkEventReceiver turns into Object[] payloads for registered SDKObservers, so init must run
 * before anything else.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.base.activity.SDKBrowserInProcessActivity;
import com.galnotra.sdk.base.jni.JniBridge;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.base.service.SDKRemoteService;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements CustomerServiceInterface by delegating each such call to mCustomerServiceProxy. That
 * proxy stays null when no implementation class could be loaded, and those calls then do nothing
 * or return 0.
 */
public class LilithSDK extends AbstractLilithSDK implements CustomerServiceInterface {
    private final static String TAG = "LilithSDK";
    /**
     * Suffix that, appended to the package name, forms the SDK process name; isSDKProcess and the
     * WebView data directory suffix use the same literal.
     */
    public static final String SDK_PROCESS_NAME = ":lilith_sdk";

    /**
     * Single shared instance, possibly of a subclass; getInstance replaces it when asked for a
     * class it is not assignable to.
     */
    private static LilithSDK instance;
    /**
     * Set by init from the running process; while it is null or empty, both isMainProcess and
     * isSDKProcess return false.
     */
    private String processName;
    private SdkEventReceiver eventReceiver;

    private AccountBroadcastReceiver accountReceiver;
    public CustomerServiceProxy mCustomerServiceProxy;

    /**
     * Holds locale, orientation and config values set before the remote service is bound, until
     * flushPendingState sends them.
     */
    private final PendingConfig pendingConfig = new PendingConfig();
    /**
     * Accumulates every bundle passed to setInitConfig, later keys overwriting earlier ones;
     * getInitConfig hands out a copy.
     */
    private Bundle initConfig = new Bundle();

    public static LilithSDK getInstance() {
        return getInstance(LilithSDK.class);
    }

    /**
     * Creates the instance through the class's no-arg constructor, made accessible so a private
     * constructor also works. Example: if instance is a plain LilithSDK and subclass Sub is
     * requested, isAssignableFrom fails and a new Sub replaces it; a later getInstance() for
     * LilithSDK.class keeps that Sub, because LilithSDK is assignable from Sub. If construction
     * throws, the trace is printed and whatever instance already held, possibly null, is returned.
     * A null class returns null.
     */
    public static <T extends LilithSDK> T getInstance(Class<T> cls) {
        if (cls == null) {
            return null;
        }

        // Checked again inside the lock so that threads racing past the first test do not each
        // build an instance of the same class.
        if (instance == null || !cls.isAssignableFrom(instance.getClass())) {
            synchronized (cls) {
                if (instance == null || !cls.isAssignableFrom(instance.getClass())) {
                    try {
                        Constructor<T> c = cls.getDeclaredConstructor();
                        c.setAccessible(true);
                        instance = c.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return (T) instance;
    }

    private AuxManagerCenter componentManager;

    /**
     * attachApplication runs first so getContext can return a context; if it still returns null,
     * nothing else happens. The process name is stored before the checks because both checks
     * compare against it. A process that is neither the main nor the SDK process gets no further
     * setup.
     */
    public final void init(Application context) {
        attachApplication(context);
        Context ctx = getContext();
        if (ctx != null) {
            this.processName = AppUtils.getRunningProcessName(ctx);
            LogUtils.d(TAG, "process name = " + this.processName);
            if (isSDKProcess()) {
                loadProxy(ctx);
            } else if (isMainProcess()) {
                initMainProcess(ctx);
            }
        }
    }

    /**
     * Mirrors init: the SDK process tears down SdkRuntime through setup, and the main process
     * unregisters and unbinds. The process checks run after detachApplication, so if getContext
     * returns null at that point neither branch runs.
     */
    public final void unInit() {
        detachApplication();
        if (this.isSDKProcess()) {
            setup();
        } else if (this.isMainProcess()) {
            this.releaseMainProcess();
        }
    }

    /**
     * Writes a static flag on ActionRegistry.ApiConstants, so the choice applies process-wide, not
     * just to this instance.
     */
    public void setShouldUseOverridedConfig(boolean shouldUse) {
        ActionRegistry.ApiConstants.useCustomHost = shouldUse;
    }

    /**
     * Returns a copy so callers cannot alter the stored configuration.
     */
    public Bundle getInitConfig() {
        Bundle bundle = new Bundle();
        bundle.putAll(this.initConfig);
        return bundle;
    }

    /**
     * Forwards the action code and bundle to the remote service, which answers through
     * remoteCallback. When no service is bound, the callback is told of failure at once with code
     * -1 and an "errMsg" of "Service unavailable". A RemoteException is only printed and the
     * callback is not invoked in that case.
     */
    public void httpGeeTest(int i, Bundle bundle, RemoteCallback remoteCallback) {
        RemoteService remoteService = this.getRemoteService();
        if (remoteService != null) {
            try {
                remoteService.performAction(i, bundle, remoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (remoteCallback != null) {
            Bundle bundle2 = new Bundle();
            bundle2.putString("errMsg", "Service unavailable");

            try {
                remoteCallback.onResult(false, -1, bundle2);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A null URL is ignored. When the service is not bound yet, the bundle is queued as a
     * RemoteCallTask and sent when flushPendingState drains pendingTasks.
     */
    public void addDiagnoseUrl(URL url) {
        if (url == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("url", url);
        RemoteService remoteService = this.getRemoteService();
        if (remoteService != null) {
            try {
                remoteService.notifyBundle(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            this.pendingTasks.offer(new RemoteCallTask(this, bundle));
        }
    }

    /**
     * Observer registration is ignored in the SDK process, so observers are only collected in
     * other processes, where SdkEventReceiver notifies them.
     */
    public void addSDKObserver(SDKObserver sdkObserver) {
        if (!this.isSDKProcess()) {
            this.observers.addObserver(sdkObserver);
        }

    }

    /**
     * Same rule as the single-argument form; the handler is passed to the observer list along with
     * the observer.
     */
    public void addSDKObserver(SDKObserver sdkObserver, Handler handler) {
        if (!this.isSDKProcess()) {
            this.observers.addObserverWithHandler(sdkObserver, handler);
        }

    }

    /**
     * Ignored in the SDK process, matching the add methods, so removal there has nothing to undo.
     */
    public void removeSDKObserver(SDKObserver sdkObserver) {
        if (!this.isSDKProcess()) {
            this.observers.removeObserver(sdkObserver);
        }

    }

    /**
     * Compares the trimmed process name with the bare package name. Example: for package
     * "com.example.game", process "com.example.game" is main, while "com.example.game:lilith_sdk"
     * is not.
     */
    public final boolean isMainProcess() {
        Context context = LilithSDK.this.getContext();
        if (context == null) {
            return false;
        }
        return !TextUtils.isEmpty(this.processName) && this.processName.trim().equals(context.getPackageName());
    }

    /**
     * True only when the trimmed process name equals the package name plus ":lilith_sdk", e.g.
     * "com.example.game:lilith_sdk"; any other suffix gives false here and in isMainProcess.
     */
    public final boolean isSDKProcess() {
        Context context = LilithSDK.this.getContext();
        if (context == null) {
            return false;
        }
        return !TextUtils.isEmpty(this.processName) && this.processName.trim().equals(context.getPackageName() + ":lilith_sdk");
    }

    /**
     * Passes the delay to the remote service through setTimestamp. When unbound, the call is
     * dropped rather than queued.
     */
    public final void killSDKProcess(long delay) {
        if (remoteService != null) {
            try {
                remoteService.setTimestamp(delay);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends parked state in a fixed order: config bundle, locale, orientation, then queued tasks.
     * Each pending value is cleared only after its remote call returns, so a RemoteException
     * leaves it in place for a later flush. An empty or null bundle is never sent, even when its
     * flag is set. Nothing at all happens while remoteService is null.
     */
    final void flushPendingState() {
        if (this.remoteService != null) {
            if (this.pendingConfig.bundleSet && this.pendingConfig.pendingBundle != null && !this.pendingConfig.pendingBundle.isEmpty()) {
                try {
                    this.remoteService.setConfig(this.pendingConfig.pendingBundle);
                    this.pendingConfig.setPendingBundle(false, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (this.pendingConfig.localeSet && this.pendingConfig.pendingLocale != null) {
                try {
                    // The locale crosses the process boundary as two strings, language then
                    // country; Locale("en", "US") is sent as "en" and "US".
                    this.remoteService.putString(this.pendingConfig.pendingLocale.getLanguage(), this.pendingConfig.pendingLocale.getCountry());
                    this.pendingConfig.setPendingLocale(false, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (this.pendingConfig.orientationSet) {
                try {
                    this.remoteService.setMode(this.pendingConfig.pendingOrientation);
                    this.pendingConfig.setPendingOrientation(false, -1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Runs queued tasks in FIFO order on the calling thread until poll returns null, so a
            // task queued while draining also runs in this same pass.
            while (true) {
                Runnable runnable = this.pendingTasks.poll();
                if (runnable == null) {
                    return;
                }

                runnable.run();
            }
        }
    }

    /**
     * Installed as the default uncaught-exception handler in the main process; it is given this
     * instance.
     */
    private final UncaughtHandler uncaughtHandler = new UncaughtHandler(this);
    /**
     * Keeps the handler that was the default before initMainProcess replaced it.
     */
    Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Runs only in the SDK process from init; it starts the SdkRuntime singleton with the process
     * context.
     */
    protected void loadProxy(Context context) {
        SdkRuntime.getInstance().init(context);
    }

    /**
     * Called from unInit in the SDK process; it destroys the SdkRuntime that loadProxy started.
     */
    protected void setup() {
        SdkRuntime.getInstance().destroy();
    }

    /**
     * Sets up the main process in order: crash handler, customer-service proxy, the two receivers,
     * service binding, report manager, shutdown hook, JNI bridge, then WebView data suffix.
     */
    protected void initMainProcess(Context context) {
        // The previous default handler is saved before replacement so it is not lost.
        this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this.uncaughtHandler);

        // The implementation is picked by class name: HelpShiftCustomerService on API 16 and up,
        // else DaikeCustomerService on API 14 and up. A missing class only prints its trace and
        // leaves the next choice to run.
        Class<? extends CustomerServiceProxy> serviceClass = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                serviceClass = (Class<? extends CustomerServiceProxy>) Class.forName("com.galnotra.sdk.base.customerservice.helpshift.HelpShiftCustomerService");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (serviceClass == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                serviceClass = (Class<? extends CustomerServiceProxy>) Class.forName("com.galnotra.sdk.base.customerservice.daike.DaikeCustomerService");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The isAssignableFrom test guards the unchecked casts above. setCaller runs before init
        // so the proxy can reach this instance while initialising. If neither class loads, or
        // construction fails, mCustomerServiceProxy stays null.
        if (serviceClass != null
                && CustomerServiceProxy.class.isAssignableFrom(serviceClass)) {
            try {
                this.mCustomerServiceProxy = serviceClass.newInstance();
                this.mCustomerServiceProxy.setCaller(this);
                this.mCustomerServiceProxy.init(context);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Listens for the action returned by ActionRegistry.ExtraKeys.getSdkPackageName; on API 33
        // and up it is registered as not exported.
        this.eventReceiver = new SdkEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionRegistry.ExtraKeys.getSdkPackageName(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this.eventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only apps signed as this one hold the permission, so no other app can send these events.
            context.registerReceiver(this.eventReceiver, intentFilter,
                    ActionRegistry.ExtraKeys.getSdkPackageName(context) + ".permission", null);
        }
        // Listens for the action returned by getOutsidePackageName. It is registered as exported
        // on API 33 and up and with no permission below, so this action is accepted from other
        // apps too.
        this.accountReceiver = new AccountBroadcastReceiver();
        IntentFilter accountFilter = new IntentFilter();
        accountFilter.addAction(ActionRegistry.ExtraKeys.getOutsidePackageName(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this.accountReceiver, accountFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this.accountReceiver, accountFilter);
        }
        // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if not running.
        // remoteService is set outside this method, through serviceConnection.
        context.bindService(new Intent(context, SDKRemoteService.class), this.serviceConnection, 1);
        // The public constructor always creates reportManager, so this check only matters if the
        // field is cleared elsewhere.
        if (reportManager != null) {
            reportManager.onCreate();
            reportManager.start();
        }

        // The hook receives this instance and runs when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
        initJniBridge();

        // On API 28 and up, WebViews in this process use a data directory with this suffix;
        // Android requires the call before the process creates any WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WebView.setDataDirectorySuffix(":lilith_sdk");
        }
    }

    /**
     * Only acts when eventReceiver is set, so it does nothing if initMainProcess never ran. It
     * unregisters both receivers and unbinds before stopping the report manager and the
     * customer-service proxy.
     */
    protected void releaseMainProcess() {
        Context context = this.getContext();
        if (context != null && this.eventReceiver != null) {
            context.unregisterReceiver(this.eventReceiver);
            context.unregisterReceiver(this.accountReceiver);
            context.unbindService(this.serviceConnection);

            if (reportManager != null) {
                reportManager.onDestroy();
            }

            if (mCustomerServiceProxy != null) {
                mCustomerServiceProxy.destroy();
            }
        }

    }

    /**
     * Replaces the static JniBridge instance with a new one on every call.
     */
    public void initJniBridge() {
        JniBridge.setInstance(new JniBridge());
    }

    /**
     * Tears down the main-process bindings, then posts RestartTask 300 ms later on a Handler for
     * the calling thread's looper. The caller, SdkEventReceiver, runs on the main thread.
     */
    final void restartSdkProcess() {
        this.releaseMainProcess();
        (new Handler()).postDelayed(new RestartTask(this), 300L);
    }

    /**
     * Thread-safe FIFO of deferred remote calls. addDiagnoseUrl and the lifecycle reports fill it
     * while unbound, and flushPendingState empties it.
     */
    final Queue<Runnable> pendingTasks = new LinkedBlockingQueue();
    /**
     * Receives the Object[] payloads built by SdkEventReceiver, with the event type always as
     * element 0.
     */
    protected final ObserverList<SDKObserver> observers = new ObserverList<SDKObserver>();
    /**
     * Strong reference to the activity last passed to reportOnCreate, which may be null.
     */
    private Activity currentActivity = null;
    /**
     * Holds the order dialog from broadcast type 26; a new one is only shown while this is null.
     */
    AlertDialog confirmDialog = null;
    /**
     * Updated by broadcast type 31 and starts out true.
     */
    protected boolean sdkAvailable = true;
    /**
     * Weak reference to the last resumed activity; the receivers use it as the dialog host and the
     * bind-account target.
     */
    WeakReference<Activity> activityRef;
    /**
     * Null until the service connection sets it; every forwarding method checks it first.
     */
    RemoteService remoteService = null;
    /**
     * Connection handed to bindService and unbindService; it is given this instance.
     */
    private final ServiceConnection serviceConnection = new LilithServiceConnection(this);

    /**
     * Creates reportManager here, so the report methods can call it without a null check.
     */
    public LilithSDK() {
        this.reportManager = new ReportManager();
    }

    /**
     * A null bundle is ignored. When bound, the bundle goes straight to the service; otherwise a
     * copy replaces any earlier pending bundle instead of merging with it. Example: calling with
     * {a:1} and then {b:2} before binding sends only {b:2} at flush, yet initConfig holds {a:1,
     * b:2}, because every bundle is merged there.
     */
    public void setInitConfig(Bundle bundle) {
        if (bundle != null) {
            if (this.remoteService != null) {
                try {
                    this.remoteService.setConfig(bundle);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Bundle bundle2 = new Bundle();
                bundle2.putAll(bundle);
                this.pendingConfig.setPendingBundle(true, bundle2);
            }

            this.initConfig.putAll(bundle);
        }
    }

    /**
     * The superclass runs first even for null. A null locale goes nowhere else. Otherwise the
     * proxy gets it directly, and the service either receives it now or it becomes the pending
     * locale, replacing an earlier one.
     */
    @Override
    public void setLocale(Locale locale) {
        super.setLocale(locale);
        if (locale != null) {
            if (mCustomerServiceProxy != null) {
                mCustomerServiceProxy.setLocale(locale);
            }
            if (this.remoteService != null) {
                try {
                    this.remoteService.putString(locale.getLanguage(), locale.getCountry());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                this.pendingConfig.setPendingLocale(true, locale);
            }
        }
    }

    /**
     * When unbound, only the latest value is kept, and it is sent on flush.
     */
    public void setOrientation(int i) {
        if (this.remoteService != null) {
            try {
                this.remoteService.setMode(i);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            this.pendingConfig.setPendingOrientation(true, i);
        }

    }

    /**
     * Like the customer-service methods below, this is a no-op when no proxy was loaded.
     */
    @Override
    public void setCustomerServiceListener(CustomerServiceListener listener) {
        if (this.mCustomerServiceProxy != null) {
            this.mCustomerServiceProxy.setCustomerServiceListener(listener);
        }
    }

    @Override
    public void showFAQs(Activity activity, Bundle bundle) {
        if (this.mCustomerServiceProxy != null) {
            this.mCustomerServiceProxy.showFAQs(activity, bundle);
        }
    }

    @Override
    public void showConversationWithOrderAbnormity(Activity activity) {
        if (this.mCustomerServiceProxy != null) {
            this.mCustomerServiceProxy.showConversationWithOrderAbnormity(activity);
        }
    }

    /**
     * Returns 0 when no proxy was loaded, which callers cannot tell apart from having no unread
     * messages.
     */
    @Override
    public int getUnreadMsgCount() {
        if (this.mCustomerServiceProxy != null) {
            return this.mCustomerServiceProxy.getUnreadMsgCount();
        }

        return 0;
    }

    @Override
    public void showConversation(Activity activity, Bundle extraInfo) {
        if (this.mCustomerServiceProxy != null) {
            this.mCustomerServiceProxy.showConversation(activity, extraInfo);
        }
    }

    @Override
    public void showRate(Activity activity, String title, RateActionListener listener) {
        if (this.mCustomerServiceProxy != null) {
            this.mCustomerServiceProxy.showRate(activity, title, listener);
        }
    }

    @Override
    public void saveExtraInfo(Bundle bundle) {
        if (this.mCustomerServiceProxy != null) {
            this.mCustomerServiceProxy.saveExtraInfo(bundle);
        }
    }


    /**
     * Uses -1 as the "no orientation" value, so the orientation extra is left out.
     */
    public void startBrowserActivity(Activity activity, String url, String title) {
        startBrowserActivity(activity, url, title, -1);
    }

    /**
     * An empty URL or null activity makes this a no-op. The title is only added when non-empty,
     * and the orientation only when it is not -1. NEW_TASK with CLEAR_TOP reuses an existing
     * browser activity in the task and closes those above it.
     */
    public void startBrowserActivity(Activity activity, String url, String title, int orientation) {
        if (TextUtils.isEmpty(url) || activity == null) {
            return;
        }

        Intent intent = new Intent(activity, SDKBrowserActivity.class);
        intent.putExtra("extra_url", url);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("extra_title", title);
        }
        if (orientation != -1) {
            intent.putExtra("extra_orientation", orientation);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Delegates to startBrowserInPorcesActivity with -1, so no orientation extra is set.
     */
    public void startBrowserInPorcessActivity(Activity activity, String url, String title) {
        startBrowserInPorcesActivity(activity, url, title, -1);
    }

    /**
     * Same rules as startBrowserActivity but launches SDKBrowserInProcessActivity.
     */
    public void startBrowserInPorcesActivity(Activity activity, String url, String title, int orientation) {
        if (TextUtils.isEmpty(url) || activity == null) {
            return;
        }

        Intent intent = new Intent(activity, SDKBrowserInProcessActivity.class);
        intent.putExtra("extra_url", url);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("extra_title", title);
        }
        if (orientation != -1) {
            intent.putExtra("extra_orientation", orientation);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * String form of the launch Uri held by reportManager, or null when it has none.
     */
    public String getLaunchUrl() {
        Uri uri = reportManager.getLaunchUri();
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    /**
     * Does nothing in this class.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    /**
     * Reads the Serializable stored under "User" in the bundle from getInfo. Returns null when
     * unbound, on RemoteException, when the bundle is null or when the key is missing.
     */
    @Override
    public User queryCurrentUser() {
        if (this.remoteService != null) {
            try {
                Bundle bundle = this.remoteService.getInfo();
                if (bundle != null) {
                    return (User) bundle.getSerializable("User");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reads the Serializable stored under "UserInfo" in the bundle from getStatus, with the same
     * null cases as queryCurrentUser.
     */
    @Override
    public UserInfo queryCurrentUserInfo() {
        if (this.remoteService != null) {
            try {
                Bundle bundle = this.remoteService.getStatus();
                if (bundle != null) {
                    return (UserInfo) bundle.getSerializable("UserInfo");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns whatever remoteService.isReady reports; false when unbound or when the call throws
     * RemoteException.
     */
    @Override
    public boolean isCurrentUserNewReg() {
        if (this.remoteService != null) {
            try {
                return this.remoteService.isReady();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * True only when reset returned without RemoteException; false when unbound.
     */
    @Override
    public boolean clearAutoLogin() {
        if (this.remoteService != null) {
            try {
                this.remoteService.reset();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Forwards both ints to setRange; dropped when unbound.
     */
    @Override
    public void generateQRCode(int i, int position) {
        if (this.remoteService != null) {
            try {
                this.remoteService.setRange(i, position);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always records locally through reportManager first and then remotely. The result reflects
     * only the remote call, so false can still mean the local report was made.
     */
    @Override
    public boolean report(String name, String data, String... extras) {
        reportManager.report(name, data, extras);

        if (this.remoteService != null) {
            try {
                this.remoteService.setStringArray(name, data, extras);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Same as the other report overload, with the id passed to both the local and the remote
     * report.
     */
    @Override
    public boolean report(int id, String name, String data, String... extras) {
        reportManager.report(id, name, data, extras);

        if (this.remoteService != null) {
            try {
                this.remoteService.setArrayWithId(id, name, data, extras);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Like each single-call report method below, it returns true only when the remote call
     * returned without RemoteException. Nothing is queued when unbound, so calls made before
     * binding are not sent.
     */
    public boolean reportInit() {
        if (this.remoteService != null) {
            try {
                this.remoteService.stop();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Maps to remoteService.pause; same true or false rule as reportInit.
     */
    public boolean reportGetVersion() {
        if (this.remoteService != null) {
            try {
                this.remoteService.pause();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Passes the id and name to setName; returns false when unbound or on failure.
     */
    public boolean reportBeginLogin(int id, String name) {
        if (this.remoteService != null) {
            try {
                this.remoteService.setName(id, name);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Sends id, token, URL and flag through configure; reportLoginUser also calls this after a
     * login broadcast.
     */
    public boolean reportEndLogin(int id, String token, String url, boolean isNewReg) {
        if (this.remoteService != null) {
            try {
                this.remoteService.configure(id, token, url, isNewReg);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Forwards the five values to configureRemote; broadcast type 22 uses this to relay download
     * results.
     */
    public boolean reportDownload(String fileName, int fileSize, String startTime, String endTime, boolean result) {
        if (this.remoteService != null) {
            try {
                this.remoteService.configureRemote(fileName, fileSize, startTime, endTime, result);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Records locally first, then remotely; as with report, the result covers only the remote
     * call.
     */
    @Override
    public boolean reportWithRevenue(String eventType, String eventName, String revenueType, double revenueValue, String... extras) {
        reportManager.reportWithRevenue(eventType, eventName, revenueType, revenueValue, extras);

        if (this.remoteService != null) {
            try {
                this.remoteService.reportEvent(eventType, eventName, revenueType, revenueValue, extras);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Same as the other overload with the id passed along to both sides.
     */
    @Override
    public boolean reportWithRevenue(int id, String eventType, String eventName, String revenueType, double revenueValue, String... extras) {
        reportManager.reportWithRevenue(id, eventType, eventName, revenueType, revenueValue, extras);

        if (this.remoteService != null) {
            try {
                this.remoteService.reportEventWithId(id, eventType, eventName, revenueType, revenueValue, extras);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Sends the text through setTag; false when unbound or on failure.
     */
    public boolean reportErrorLog(String content) {
        if (this.remoteService != null) {
            try {
                this.remoteService.setTag(content);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Called from broadcast type 5 on success; maps to remoteService.resume.
     */
    public boolean reportPaySuccess() {
        if (this.remoteService != null) {
            try {
                this.remoteService.resume();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Called from broadcast type 5 on failure; maps to remoteService.start2.
     */
    public boolean reportPayFailed() {
        if (this.remoteService != null) {
            try {
                this.remoteService.start2();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Maps to remoteService.release; same true or false rule as reportInit.
     */
    public boolean reportPrePay() {
        if (this.remoteService != null) {
            try {
                this.remoteService.release();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    @Override
    public boolean reportToLilith(String eventName, String... extra) {
        // Uses id 1 with null data, so it goes through the id form of report.
        return report(1, eventName, null, extra);
    }

    @Override
    public boolean reportToLilithImmediate(String eventName, String... extra) {
        // Same as reportToLilith, except the data argument is the string "immediate".
        return report(1, eventName, "immediate", extra);
    }

    /**
     * After the superclass and reportManager, it records the activity weakly for later dialogs. It
     * then starts a new ActivityDispatchThread with this instance on every resume.
     */
    @Override
    public void reportResume(final Activity activity) {
        super.reportResume(activity);

        reportManager.onActivityResumed(activity);

        this.activityRef = new WeakReference<>(activity);

        new ActivityDispatchThread(this, activity).start();
    }

    /**
     * Mirrors reportResume with ActivityDispatchThreadAlt, but leaves activityRef untouched.
     */
    @Override
    public void reportPause(final Activity activity) {
        super.reportPause(activity);

        reportManager.onActivityPaused(activity);

        new ActivityDispatchThreadAlt(this, activity).start();
    }

    /**
     * Created in the constructor and used both directly and from the report methods, lifecycle
     * hooks and reportLoginUser.
     */
    private ReportManager reportManager;

    /**
     * Stores the activity, even null. A non-null activity gets a fresh AuxManagerCenter, replacing
     * any earlier one, and component 0 is told "initInActivity". The activity's launch intent is
     * then sent through loadBundle, or queued as SdkSyncRunnable while unbound, and reportManager
     * is notified last.
     */
    @Override
    public void reportOnCreate(Activity activity) {
        super.reportOnCreate(activity);
        currentActivity = activity;

        if (activity != null) {
            componentManager = new AuxManagerCenter();
            componentManager.attach(activity);
            componentManager.startAll();
            Log.i("GoogleSignIn", "reportOnCreate getComponent");
            BaseManager component = (BaseManager) componentManager.get(0);
            if (component != null) {
                component.invoke("initInActivity", activity);
            }
        }

        // A NullPointerException from the bridge is caught and discarded so the rest of this
        // method still runs.
        try {
            JniBridge.onActivityCreated(activity);
        } catch (NullPointerException ex) {
            ex.getStackTrace();
        }

        Bundle bundle = new Bundle();
        if (activity != null) {
            bundle.putParcelable("intent", activity.getIntent());
        }

        RemoteService remoteService = this.getRemoteService();
        if (remoteService != null) {
            try {
                remoteService.loadBundle(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            this.pendingTasks.offer(new SdkSyncRunnable(this, bundle));
        }

        reportManager.onActivityCreated(activity);
    }

    /**
     * Sends the activity's own intent under "intent" through sendRequest, or queues
     * SdkSyncRunnableAlt while unbound. The intent argument itself only reaches
     * reportManager.onNewIntent.
     */
    @Override
    public void reportOnNewIntent(Activity activity, Intent intent) {
        super.reportOnNewIntent(activity, intent);

        Bundle bundle = new Bundle();
        if (activity != null) {
            bundle.putParcelable("intent", activity.getIntent());
        }

        RemoteService remoteService = this.getRemoteService();
        if (remoteService != null) {
            try {
                remoteService.sendRequest(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            this.pendingTasks.offer(new SdkSyncRunnableAlt(this, bundle));
        }

        reportManager.onNewIntent(activity, intent);
    }

    /**
     * Sends the activity's intent through updateConfig, or queues ServiceCallRunnable while
     * unbound; a null activity yields an empty bundle.
     */
    @Override
    public void reportStart(Activity activity) {
        super.reportStart(activity);

        Bundle bundle = new Bundle();
        if (activity != null) {
            bundle.putParcelable("intent", activity.getIntent());
        }

        RemoteService remoteService = this.getRemoteService();
        if (remoteService != null) {
            try {
                remoteService.updateConfig(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            this.pendingTasks.offer(new ServiceCallRunnable(this, bundle));
        }

    }

    /**
     * Like each component method below, it is a no-op until reportOnCreate has run with a non-null
     * activity. It routes a named command to the component at index 0, which is only called when
     * non-null.
     */
    @Override
    public void googleSignIn(Activity activity) {
        if (componentManager == null) {
            return;
        }
        BaseManager component = (BaseManager) this.componentManager.get(0);
        if (component != null) {
            component.invoke("connect");
        }
    }

    /**
     * Sends "signOut" with the callback to component 0.
     */
    @Override
    public void googleSignOut(GoogleClient callback) {
        if (componentManager == null) {
            return;
        }
        BaseManager component = (BaseManager) this.componentManager.get(0);
        if (component != null) {
            Log.i("GoogleSignIn", "googleSignout singout");
            component.invoke("signOut", callback);
        }
    }

    /**
     * Sends "AutoSignIn" with the boolean to component 0.
     */
    @Override
    public void setIsGoogleAutoSignIn(boolean autoSignIn) {
        if (componentManager == null) {
            return;
        }
        BaseManager component = (BaseManager) this.componentManager.get(0);
        if (component != null) {
            component.invoke("AutoSignIn", autoSignIn);
        }

    }


    /**
     * Sends "achievements" with the id to component 0.
     */
    @Override
    public void googleAchievements(String achieventId) {
        if (componentManager == null) {
            return;
        }
        BaseManager component = (BaseManager) this.componentManager.get(0);
        if (component != null) {
            component.invoke("achievements", achieventId);
        }
    }


    /**
     * Sends "increment" with the id and step count to component 0.
     */
    @Override
    public void googleAchievementsIncrement(String achieventId, int steps) {
        if (componentManager == null) {
            return;
        }
        BaseManager component = (BaseManager) this.componentManager.get(0);
        if (component != null) {
            component.invoke("increment", achieventId, steps);
        }
    }

    /**
     * Sends "showAchievements" with no arguments to component 0.
     */
    @Override
    public void showGoogleAchievements() {
        if (componentManager == null) {
            return;
        }
        BaseManager component = (BaseManager) this.componentManager.get(0);
        if (component != null) {
            component.invoke("showAchievements");
        }
    }


    /**
     * Sends "leaderBorad" with the id and score to component 0.
     */
    @Override
    public void googleLeaderBoard(String leaderBoardId, int score) {
        if (componentManager == null) {
            return;
        }
        BaseManager component = (BaseManager) this.componentManager.get(0);
        if (component != null) {
            component.invoke("leaderBorad", leaderBoardId, score);
        }
    }


    /**
     * Sends "showLeaderBorad" with the id to component 0.
     */
    @Override
    public void showGoogleLeaderBoard(String leaderBoardId) {
        if (componentManager == null) {
            return;
        }
        BaseManager component = (BaseManager) this.componentManager.get(0);
        if (component != null) {
            component.invoke("showLeaderBorad", leaderBoardId);
        }
    }


    /**
     * Unlike the other component calls, this one uses the component at index 1.
     */
    @Override
    public void startGeeTestVarify(String param) {
        if (componentManager == null) {
            return;
        }
        BaseManager component = (BaseManager) this.componentManager.get(1);
        if (component != null) {
            component.invoke("startGeeTestVarify", param);
        }
    }


    /**
     * Sends the key code plus the KeyEvent in a bundle to queryLong and passes the returned flags
     * to handleKeyEvent. Nothing happens while unbound.
     */
    @Override
    public void reportKeyUpEvent(Activity activity, int keyCode, KeyEvent keyEvent) {
        super.reportKeyUpEvent(activity, keyCode, keyEvent);

        RemoteService remoteService = this.getRemoteService();
        if (remoteService != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putParcelable("key_event", keyEvent);
                long result = remoteService.queryLong(keyCode, bundle);
                this.handleKeyEvent(activity, keyCode, keyEvent, result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the activity stored by reportOnCreate, or null if none was stored.
     */
    public Activity getActivity() {
        if (this.currentActivity != null) {
            return this.currentActivity;
        }
        return null;
    }

    /**
     * Sends the activity's intent through applyConfig, or queues OnStopTask while unbound.
     */
    @Override
    public void reportStop(Activity activity) {
        super.reportStop(activity);

        Bundle bundle = new Bundle();
        if (activity != null) {
            bundle.putParcelable("intent", activity.getIntent());
        }

        RemoteService remoteService = this.getRemoteService();
        if (remoteService != null) {
            try {
                remoteService.applyConfig(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            this.pendingTasks.offer(new OnStopTask(this, bundle));
        }

    }

    // Bit 0 of the remote result asks for the check on this activity.
    private void handleKeyEvent(Activity activity, int code, KeyEvent keyEvent, long result) {
        // Example: a result of 5 (binary 101) has bit 0 set and shows the check; 4 does not; a
        // null activity skips it regardless.
        if (result != 0L && (result & 1L) == 1L && activity != null) {
            (new RemoteServiceCheck(this, activity, this.isForeign())).show();
        }

    }

    /**
     * A null throwable is ignored, and a null thread reports id 0 with an empty name. The
     * throwable travels as a Serializable under "ex", and it is dropped when unbound.
     */
    public void log(Thread thread, Throwable throwable) {
        if (throwable == null) {
            return;
        }

        long id = 0;
        String name = "";
        if (thread != null) {
            id = thread.getId();
            name = thread.getName();
        }
        if (this.remoteService != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("ex", throwable);

            try {
                this.remoteService.scheduleEvent(id, name, bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Both tag and level must be non-empty; msg is passed on as given, even null. The call is
     * dropped when unbound.
     */
    public void log(String tag, String level, Map<String, String> msg) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(level)) {

            if (this.remoteService != null) {
                try {
                    this.remoteService.putMap(tag, level, msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Returns the remote list, or null when unbound or on RemoteException, so callers must handle
     * null as well as an empty list.
     */
    public List<String> getUnHandledTransactions() {
        if (this.remoteService != null) {
            try {
                return this.remoteService.getItems();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Maps to remoteService.destroy; dropped when unbound.
     */
    public void refreshUnHandledPurchase() {
        if (this.remoteService != null) {
            try {
                this.remoteService.destroy();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps to remoteService.flush; dropped when unbound.
     */
    public void closeSDKUI() {
        if (this.remoteService != null) {
            try {
                this.remoteService.flush();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Never returns null: a missing or empty "lilith_sdk_app_id" config value becomes "".
     */
    @Override
    public String getAppId(Activity ctx) {
        String appId = AppUtils.getConfigValue(ctx, "lilith_sdk_app_id", null);
        if (TextUtils.isEmpty(appId)) {
            appId = "";
        }
        return appId;
    }

    /**
     * Lets callers push a payload through the same observer list that SdkEventReceiver uses.
     */
    public void notifySDKObservers(Object data) {
        observers.notifyObservers(data);
    }

    @Override
    public RemoteService getRemoteService() {
        return this.remoteService;
    }

    /**
     * Only sends when both arrays are non-null and non-empty and the service is bound; the two
     * lengths are not compared here.
     */
    public void consumeGoods(String skus[], String tokens[]) {
        if (skus != null && skus.length > 0 && tokens != null && tokens.length > 0 && this.remoteService != null) {
            try {
                this.remoteService.setPairs(skus, tokens);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs after a successful type 3 login broadcast. It reports the login type and
     * new-registration flag with empty token and URL, then calls onRegister or onLogin on
     * reportManager according to that flag. No user means nothing is reported.
     */
    private void reportLoginUser(Context context) {
        User user = queryCurrentUser();
        if (user != null) {
            reportEndLogin(user.getLoginType().getLoginType(), "", "", user.userInfo.isNewReg());
            if (this.reportManager != null) {
                if (user.userInfo.isNewReg()) {
                    reportManager.onRegister(user);
                } else {
                    reportManager.onLogin(user);
                }
            }
        }
    }

    /**
     * Handles the action from getOutsidePackageName. Only type 1000 acts, starting account binding
     * on the last resumed activity, which can be null once collected; every other type is only
     * logged.
     */
    final class AccountBroadcastReceiver extends BroadcastReceiver {
        private AccountBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again, so intents with any other action are ignored.
            String actionSdkPackage = ActionRegistry.ExtraKeys.getOutsidePackageName(context);
            if (actionSdkPackage != null && actionSdkPackage.equals(intent.getAction())) {
                int type = intent.getIntExtra("type", -1);
                Log.i("LilithSDK", "onReceive" + type);
                switch (type) {
                    case 1000:
                        if (LilithSDK.this.activityRef != null) {
                            LilithSDK.this.startBindAccount(LilithSDK.this.activityRef.get());
                        }
                        break;
                }
            }

        }
    }

    /**
     * Pairs each parked value with a set flag, so flushPendingState can tell "not set" apart from
     * a real value. The setters are synchronized; passing false clears the value back to null or
     * -1.
     */
    final class PendingConfig {
        private boolean localeSet;
        private Locale pendingLocale;
        private boolean orientationSet;
        private int pendingOrientation;
        private boolean bundleSet;
        private Bundle pendingBundle;

        private PendingConfig() {
            this.localeSet = false;
            this.pendingLocale = null;
            this.orientationSet = false;
            this.pendingOrientation = -1;
            this.bundleSet = false;
            this.pendingBundle = null;
        }

        private synchronized void setPendingLocale(boolean set, Locale locale) {
            this.localeSet = set;
            if (this.localeSet) {
                this.pendingLocale = locale;
            } else {
                this.pendingLocale = null;
            }

        }

        private synchronized void setPendingOrientation(boolean set, int orientation) {
            this.orientationSet = set;
            if (this.orientationSet) {
                this.pendingOrientation = orientation;
            } else {
                this.pendingOrientation = -1;
            }

        }

        private synchronized void setPendingBundle(boolean set, Bundle bundle) {
            this.bundleSet = set;
            if (this.bundleSet) {
                this.pendingBundle = bundle;
            } else {
                this.pendingBundle = null;
            }

        }
    }

    /**
     * Handles SDK events by their "type" extra. Each observer payload is an Object[] whose first
     * element is that type, followed by type-specific fields. A missing type reads as -1, and
     * unknown types fall to the default case.
     */
    final class SdkEventReceiver extends BroadcastReceiver {
        private SdkEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionSdkPackage = ActionRegistry.ExtraKeys.getSdkPackageName(context);
            if (actionSdkPackage != null && actionSdkPackage.equals(intent.getAction())) {
                int type = intent.getIntExtra("type", -1);
                Log.i("LilithSDK", "onReceive" + type);
                switch (type) {
                    // Type 2 restarts the link to the SDK process through restartSdkProcess.
                    case 2:
                        LilithSDK.this.restartSdkProcess();
                        break;
                    // Failure is only assumed when "success" is present and false, so a broadcast
                    // without it takes the success path. On failure the payload is {3, false,
                    // login_type, an int extra defaulting to -1}. On success it is {3, uid, token,
                    // login_type, ip}, with ip taken from queryCurrentUserInfo or "" if unknown,
                    // and the login is then reported.
                    case 3: {
                        if (intent.hasExtra("success") && !intent.getBooleanExtra("success", false)) {
                            LilithSDK.this.observers.notifyObservers(new Object[]{type, false, intent.getSerializableExtra("login_type"), intent.getIntExtra("", -1)});
                            break;
                        }
                        UserInfo userInfo = LilithSDK.this.queryCurrentUserInfo();
                        String ip = "";
                        if (userInfo != null && !TextUtils.isEmpty(userInfo.getIp())) {
                            ip = userInfo.getIp();
                        }

                        LilithSDK.this.observers.notifyObservers(new Object[]{type, intent.getLongExtra("uid", 0L), intent.getStringExtra("token"), intent.getSerializableExtra("login_type"), ip});
                        LilithSDK.this.reportLoginUser(context);
                        break;
                    }
                    // Payload {4, success, uid, token, login_type}, with false, 0 and null as
                    // defaults for missing extras.
                    case 4:
                        LilithSDK.this.observers.notifyObservers(new Object[]{type, intent.getBooleanExtra("success", false), intent.getLongExtra("uid", 0L), intent.getStringExtra("token"), intent.getSerializableExtra("login_type")});
                        break;
                    // Observers are notified before the pay result is reported, and a missing
                    // "success" extra counts as a failed payment.
                    case 5:
                        LilithSDK.this.observers.notifyObservers(new Object[]{type, intent.getBooleanExtra("success", false), intent.getIntExtra("price", 0), intent.getStringExtra("item_id"), intent.getSerializableExtra("pay_type")});
                        if (intent.getBooleanExtra("success", false)) {
                            LilithSDK.this.reportPaySuccess();
                        } else {
                            LilithSDK.this.reportPayFailed();
                        }
                        break;
                    // Same success test as type 3, but the success payload has no ip and no login
                    // is reported.
                    case 6:
                        if (intent.hasExtra("success") && !intent.getBooleanExtra("success", false)) {
                            LilithSDK.this.observers.notifyObservers(new Object[]{type, false, intent.getSerializableExtra("login_type"), intent.getIntExtra("", -1)});
                        } else {
                            LilithSDK.this.observers.notifyObservers(new Object[]{type, intent.getLongExtra("uid", 0L), intent.getStringExtra("token"), intent.getSerializableExtra("login_type")});
                        }
                        break;
                    // Observers are only told when a "region" extra is present.
                    case 7:
                        if (intent.hasExtra("region")) {
                            LilithSDK.this.observers.notifyObservers(new Object[]{type, intent.getStringExtra("region")});
                        }
                        break;
                    // These types carry no data; the payload holds only the type.
                    case 8:
                    case 9:
                    case 16:
                    case 23:
                    case 24:
                    case 29:
                    case 30:
                        LilithSDK.this.observers.notifyObservers(new Object[]{type});
                        break;
                    // Payload {11, price}, with price 0 when the extra is missing.
                    case 11:
                        LilithSDK.this.observers.notifyObservers(new Object[]{type, intent.getIntExtra("price", 0)});
                        break;
                    // A missing "success" extra counts as failure, giving a four-element payload
                    // with an int code and err_msg. Success gives {12, true}.
                    case 12:
                        if (!intent.getBooleanExtra("success", false)) {
                            LilithSDK.this.observers.notifyObservers(new Object[]{type, intent.getBooleanExtra("success", false), intent.getIntExtra("", 0), intent.getStringExtra("err_msg")});
                        } else {
                            LilithSDK.this.observers.notifyObservers(new Object[]{type, intent.getBooleanExtra("success", true)});
                        }
                        break;
                    // Needs a live, non-finishing resumed activity, or the event is dropped. The
                    // dialog cannot be cancelled by back or an outside touch. The listeners
                    // receive this receiver instance, not LilithSDK.
                    case 13:
                    case 27:
                    case 28: {
                        Activity activity = null;
                        if (LilithSDK.this.activityRef != null) {
                            activity = LilithSDK.this.activityRef.get();
                        }
                        if (activity != null && !activity.isFinishing()) {
                            String title = intent.getStringExtra("alert_msg");
                            String negative = intent.getStringExtra("negative_title");
                            String possitive = intent.getStringExtra("positive_title");
                            AlertDialog dialog = ResourceUtil.createAlertDialogBuilder(activity).setCancelable(false).setMessage(title).setNegativeButton(negative, new AlertNegativeListener(this)).setPositiveButton(possitive, new AlertPositiveListener(this)).create();
                            dialog.setCanceledOnTouchOutside(false);
                            ResourceUtil.addLayoutShowListener(dialog, null);
                            dialog.show();
                        }
                        break;
                    }
                    // Payload {15, name, account}, with both strings taken as sent.
                    case 15: {
                        String nickname = intent.getStringExtra("name");
                        String json = intent.getStringExtra("account");
                        LilithSDK.this.observers.notifyObservers(new Object[]{type, nickname, json});
                        break;
                    }
                    // Payload {17, phone_num}.
                    case 17: {
                        String mobile = intent.getStringExtra("phone_num");
                        LilithSDK.this.observers.notifyObservers(new Object[]{type, mobile});
                        break;
                    }
                    // Unlike the other dialogs, this one is cancelable by back but not by an
                    // outside touch. Buttons -1 and -2 are AlertDialog's positive and negative
                    // buttons; they are fetched after show because getButton only returns them
                    // once the dialog has been shown.
                    case 18:
                        Activity orderActivity = LilithSDK.this.activityRef != null ? LilithSDK.this.activityRef.get() : null;
                        if (orderActivity != null && !orderActivity.isFinishing()) {
                            AlertDialog dialog = ResourceUtil.createAlertDialogBuilder((Context) orderActivity).setCancelable(true).setMessage(R.string.lilith_sdk_order_abnormal_to_daike).setPositiveButton(R.string.lilith_sdk_hite_contact, new OrderContactListener(this)).setNegativeButton(R.string.lilith_sdk_hint_cancel, new OrderCancelListener(this)).create();
                            dialog.setCanceledOnTouchOutside(false);
                            ResourceUtil.addShowListener(dialog, null);
                            dialog.show();
                            dialog.getButton(-1).setAllCaps(false);
                            dialog.getButton(-2).setAllCaps(false);
                        }
                        break;
                    // Both types share the payload {type, goods_skus}.
                    case 19:
                    case 20:
                        LilithSDK.this.observers.notifyObservers(new Object[]{type, intent.getStringArrayExtra("goods_skus")});
                        break;
                    // Payload {21, gee_test}, with false when the extra is missing.
                    case 21:
                        LilithSDK.this.observers.notifyObservers(new Object[]{type, intent.getBooleanExtra("gee_test", false)});
                        break;
                    // Not passed to observers; the download details are forwarded to the remote
                    // service through reportDownload.
                    case 22: {
                        Log.d("LilithSDK", "lilithsdk:reportDownload");
                        String name = intent.getStringExtra("fileName");
                        int size = intent.getIntExtra("fileSize", 0);
                        String start = intent.getStringExtra("startTime");
                        String end = intent.getStringExtra("endTime");
                        boolean result = intent.getBooleanExtra("result", false);

                        LilithSDK.this.reportDownload(name, size, start, end, result);
                        break;
                    }
                    // The image path is only read on success; otherwise the payload carries "".
                    case 25: {
                        boolean sus = intent.getBooleanExtra("success", false);
                        String imagePath = "";
                        if (sus) {
                            imagePath = intent.getStringExtra("qrcode_inside_path");
                        }
                        LilithSDK.this.observers.notifyObservers(new Object[]{type, sus, imagePath});
                        break;
                    }
                    case 26: {
                        Activity activity = null;
                        if (LilithSDK.this.activityRef != null) {
                            activity = LilithSDK.this.activityRef.get();
                        }

                        // Only one order dialog is shown at a time.
                        if (activity != null && !activity.isFinishing() && LilithSDK.this.confirmDialog == null) {
                            // The dialog is kept in confirmDialog, so further type 26 events are
                            // skipped while it is set.
                            String message = intent.getStringExtra("alert_msg");
                            String negative = intent.getStringExtra("negative_title");
                            String positive = intent.getStringExtra("positive_title");
                            AlertDialog.Builder builder = ResourceUtil.createAlertDialogBuilder(activity).setCancelable(false).setMessage(message).setNegativeButton(negative, new OrderAlertNegativeListener(this)).setPositiveButton(positive, new OrderAlertPositiveListener(this));
                            LilithSDK.this.confirmDialog = builder.create();
                            LilithSDK.this.confirmDialog.setCanceledOnTouchOutside(false);
                            LilithSDK.this.confirmDialog.setCancelable(false);
                            ResourceUtil.addLayoutShowListener(LilithSDK.this.confirmDialog, null);
                            LilithSDK.this.confirmDialog.show();
                        }
                        break;
                    }
                    // A missing "success" extra leaves the SDK marked available.
                    case 31: {
                        boolean available = intent.getBooleanExtra("success", true);
                        LilithSDK.this.sdkAvailable = available;
                        break;
                    }
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Callback taking a command, a code and a message, all as strings.
     */
    public interface CommandExecuteCallback {
        void onCallback(String command, String code, String message);
    }
}
