/*
 * Bridges a native messaging layer and the Java chat SDK. Native methods declared here carry
 * requests, connection control and device data down. The static nativeCallback methods take ids,
 * strings and UTF-8 JSON bytes back, then update settings, storage and the React chat view. Setup
 * runs in order: initialize needs an Activity and fills locale, network type and basic info;
 * nativeCallbackInit stores the app key and, after remote config loads, sets the IM host and
 * starts network monitoring; nativeCallbackSetUserInfo opens per-user databases and storage.
 * Request results return through CallbackRegistry: sendRequest registers a callback under an id,
 * and nativeCallbackRunnable dispatches result bytes by that id.
 */
package sh.lilith.lilithchat.jni;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.manager.ChatManager;
import sh.lilith.lilithchat.command.CommandRegistry;
import sh.lilith.lilithchat.common.action.Action;
import sh.lilith.lilithchat.common.action.ActionManager;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResourceCache;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.avatar.AvatarUploader;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.common.groupchannel.GroupChannelHelper;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.DbSchemaUpdater;
import sh.lilith.lilithchat.common.db.ShareMessageDao;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.friends.FriendListManager;
import sh.lilith.lilithchat.common.init.StartupTask;
import sh.lilith.lilithchat.common.locale.LocaleHelper;
import sh.lilith.lilithchat.common.network.NetworkStateReceiver;
import sh.lilith.lilithchat.common.network.DomainSwitcher;
import sh.lilith.lilithchat.common.network.NetworkUtils;
import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.common.cooldown.CooldownCache;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.common.upload.CustomImageUploader;
import sh.lilith.lilithchat.im.BaseMessageCell;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.ConversationRecord;
import sh.lilith.lilithchat.im.storage.MessageKey;
import sh.lilith.lilithchat.im.storage.MessageLoader;
import sh.lilith.lilithchat.im.storage.MessageStorage;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.lib.util.DeviceUtil;
import sh.lilith.lilithchat.lib.util.TimeAgoUtils;
import sh.lilith.lilithchat.open.LilithChat;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ContactItem;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.react.common.RNConfigWrapper;
import sh.lilith.lilithchat.react.util.JsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.sdk.EnvConfigManager;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.SDKConfigLoader;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.sdk.UserSync;
import sh.lilith.lilithchat.sdk.logger.LogReporter;
import sh.lilith.lilithchat.session.SessionManager;

/**
 * Singleton holding the host activity, locale, network state, uploaders and monitor registrations;
 * most static methods reach this state through getInstance().
 */
public class LilithChatInternal {
    /**
     * Created lazily by getInstance on first use.
     */
    private static LilithChatInternal instance;

    /**
     * Host activity used as the context source for getContext, BitmapHelper, the uploaders and
     * ChatManager. Pre-init fills it only when empty; setActivity always replaces it.
     */
    private Activity activity;
    /**
     * Written on a ThreadManager background thread by initialize and read from any thread through
     * getStoragePath; volatile makes that write visible to other threads. It holds the result of
     * DeviceUtil.getDeviceId and stays null until that task has run.
     */
    private volatile String storagePath;
    /**
     * Holds the output of mapNetworkType, so it is -1 when pre-init got an input outside 1 to 6.
     */
    private int networkType;
    /**
     * Locale parsed from the language string given to nativeCallbackInit or
     * nativeCallbackSetLanguage; null until one of them parses at least one part, and applyLocale
     * does nothing while it is null.
     */
    private Locale locale;
    /**
     * Device locale as "language_country" captured at pre-init, for example "en_US".
     */
    private String localeString;

    /**
     * At most one avatar uploader is kept; actions 4 and 5 release the previous one before
     * building a new one, so only the latest flow reports a result.
     */
    private AvatarUploader avatarUploader;
    /**
     * Same single-instance rule for actions 9 and 10, which destroy the previous image uploader
     * first.
     */
    private CustomImageUploader imageUploader;

    /**
     * Used on API 28 and above; null means no callback is registered, which lets
     * startNetworkMonitor and stopNetworkMonitor skip double registration or unregistration.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * The below-28 counterpart of networkCallback, with the same null-means-unregistered rule.
     */
    private BroadcastReceiver connectivityReceiver = null;

    private boolean flag;

    /**
     * Weak references let activities be collected while still listed; entries whose activity is
     * gone stay in the list and are skipped by finishAllActivities.
     */
    private List<WeakReference<Activity>> activityRefs = new ArrayList<>();

    static {
        // Runs once when the class is first loaded, before any instance exists and before the
        // sender below is installed.
        LilithChat.init();
        // Gives ActionManager its way to get a sequence number: each request goes through
        // sendRequest, and the reply bytes are read as UTF-8 JSON.
        ActionManager.getInstance().setSender(new ActionManager.ActionSender() {
            @Override
            public void requestSeq(Action action, final ActionManager.SeqCallback seqCallback) {
                sendRequest(new NativeCallback() {
                    @Override
                    public void run(byte[] resultBytes) {
                        // Zero is the fallback seq: it is passed on when the bytes are null,
                        // cannot be decoded or parsed, or lack a "seq" key.
                        int resultSeq = 0;
                        if (resultBytes != null) {
                            try {
                                String resultData = new String(resultBytes, "utf-8");
                                JSONObject jsonObject = new JSONObject(resultData);
                                if (jsonObject.has("seq")) {
                                    resultSeq = jsonObject.optInt("seq");
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The callback is invoked on every reply, including failed parses, so a
                        // caller waiting for a seq is answered with 0 rather than left pending.
                        if (seqCallback != null) {
                            seqCallback.onSeqFetched(resultSeq);
                        }
                    }
                });
            }
        });
    }

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private LilithChatInternal() {

    }

    /**
     * The second null check inside the lock keeps two threads that race on the first call from
     * each constructing an instance.
     */
    public static LilithChatInternal getInstance() {
        if (instance == null) {
            synchronized (LilithChatInternal.class) {
                if (instance == null)
                    instance = new LilithChatInternal();
            }
        }
        return instance;
    }

    public static native void initJNI();
    /**
     * The id is the key CallbackRegistry handed out in sendRequest; nativeCallbackRunnable
     * dispatches result bytes by such an id.
     */
    public static native void requestSeqId(int id);
    public static native void setBackupHosts(List<SDKConfigLoader.IMConfigModel> configList);
    /**
     * Called from nativeCallbackInit only after remote config has loaded, with the host and port
     * SdkSettings holds at that point.
     */
    private static native void setIMHostAndPort(String imHost, int imPort);
    public static native byte[] parseCommonResponsePacket(int result, byte[] resultBytes);
    public static native byte[] makeCommonRequestPacket(String reqData);
    public static native Object sendWhmpJsonRequest(String path, int seq, int action, String data);

    public static native void sendMarkReadMessage(int reqId, byte[] bytes);
    public static native void sendChatMessage(int reqId, byte[] bytes);
    public static native void pullLastMsgId(int reqId);
    public static native void pullCommonMessage(int reqId, byte[] bytes);
    public static native void pullChatMessage(int reqId, byte[] bytes);

    public static native void setAccessType(int accessType);

    public static native void decrypt(byte[] src, int index, int length);
    public static native void encrypt(byte[] src, int index, int length);
    public static native void notifyNative(int reqId, byte[] data);
    public static native void resume();
    public static native void renewSocket();
    public static native void stop();
    public static native String[] resolveDomain(String host, int flag);
    public static native void setProtoVersion(int version);

    /**
     * Fed by setupBasicInfo, which gathers the directories, device model and protocol version.
     */
    private static native void setBasicInfo(int versionCode, String internalPath, String externalPath, String deviceModel, String fcmToken, int protoVersion);

    /**
     * Called from the deferred part of nativeCallbackSetUserInfo, after renewSocket when a
     * previous user was logged in.
     */
    private static native void setCurUIDAndSessionIdAndServerId(long uid, String sessionId, String serverId);

    /**
     * Unlike pre-init, this always replaces the stored activity, then re-initialises BitmapHelper
     * and the toast against the new one.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        BitmapHelper.init(this.activity);
        ToastHelper.ensureToast();
    }

    /** Returns the application context. */
    public static Context getContext() {
        LilithChatInternal instance = getInstance();
        if (instance.activity != null) {
            return instance.activity.getApplicationContext();
        } else {
            return null;
        }
    }

    /**
     * Returns what initialize stored from DeviceUtil.getDeviceId, which can still be null right
     * after initialize returns because it is filled on a background thread.
     */
    public static String getStoragePath() {
        return getInstance().storagePath;
    }

    /**
     * Returns the mapped value stored at pre-init, not the raw type passed to initialize.
     */
    public static int getNetworkType() {
        return getInstance().networkType;
    }

    /**
     * Duplicates are not filtered: adding the same activity twice yields two entries, and
     * removeActivity drops only the first match.
     */
    public void addActivity(Activity activity) {
        activityRefs.add(new WeakReference<>(activity));
    }


    /**
     * Iterates over a copy so removing from activityRefs inside the loop does not throw
     * ConcurrentModificationException; matching is by reference identity and stops after the first
     * hit.
     */
    public void removeActivity(Activity activity) {
        for (WeakReference<Activity> activityRef : new ArrayList<>(activityRefs)) {
            if (activityRef == null) continue;
            if (activityRef.get() == activity) {
                activityRefs.remove(activityRef);
                break;
            }
        }
    }

    /**
     * Works on a copy so the list may change while looping; activities already collected or
     * already finishing are skipped, so finish() is called at most once per live activity here.
     */
    public void finishAllActivities() {
        for (WeakReference<Activity> activityRef : new ArrayList<>(activityRefs)) {
            if (activityRef == null) {
                continue;
            }
            Activity currentActivity = activityRef.get();
            if (currentActivity == null) {
                continue;
            }
            if (!currentActivity.isFinishing()) {
                currentActivity.finish();
            }
        }
    }

    /**
     * Registers the callback, gets back its id and asks native for a sequence id under it; the
     * callback runs later when nativeCallbackRunnable dispatches that id.
     */
    public static void sendRequest(NativeCallback callback) {
        requestSeqId(CallbackRegistry.getInstance().register(callback));
    }

    /**
     * Shorthand that sends the type with no proxy: host null and port 0.
     */
    public static void setNetworkType(int networkType) {
        setNetworkTypeAndProxy(networkType, null, 0);
    }

    /**
     * Counts action errors with codes 2 or 3. The rate-limited report fires when it reaches
     * exactly 10, so the 11th and later errors add no report until nativeCallbackSetUserInfo
     * resets it on a new user.
     */
    private static int connectErrorCount = 0;
    public static native void setNetworkTypeAndProxy(int networkType, String host, int port);

    /**
     * Pre-init runs synchronously on the caller's thread and throws if the argument is not an
     * Activity; only afterwards is the storage value filled in on a background thread.
     */
    public static void initialize(final Object activity, int networkType) {
        nativeCallbackPreInit(activity, networkType);
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof Context) {
                    getInstance().storagePath = DeviceUtil.getDeviceId((Context)activity);
                }
            }
        });
    }

    public static void setFlag(boolean flag) {
        getInstance().flag = flag;
    }

    public static String getLocaleString() {
        return getInstance().localeString;
    }

    /**
     * Order matters here: the activity must be stored before getLocale, which reads getContext,
     * and before setupBasicInfo, which reads the activity's application info. An activity already
     * set by setActivity is kept.
     */
    private static void nativeCallbackPreInit(Object activity, int networkType) {
        Logger.infoFormat("context=%s", activity);
        if (!(activity instanceof Activity)) {
            throw new IllegalArgumentException("the context argument passed to PreInit() must be an Activity.");
        }

        if (getInstance().activity == null) {
            getInstance().activity = (Activity) activity;
        }

        String language = getLocale().getLanguage();
        String country = getLocale().getCountry();
        // A device locale with no country gives a trailing underscore, for example "fr_".
        getInstance().localeString = language + "_" + country;

        // For example, input 2 is stored as 7 and an input outside 1 to 6 as -1.
        networkType = mapNetworkType(networkType);
        getInstance().networkType = networkType;
        EmotionManager.getInstance().loadPacks();
        ToastHelper.ensureToast();
        BitmapHelper.init(getInstance().activity);
        setupBasicInfo();
    }

    private static void nativeCallbackSetIMViewVersion(String version) {
        SdkSettings.getInstance().setVersion(version);
    }

    private static void nativeCallbackSetIsShowTranslation(final boolean isShowTranslation) {
        SdkSettings.getInstance().showTranslation = isShowTranslation;
    }

    /**
     * API 24 and above reads the first entry of the configuration's locale list; older releases
     * use the single deprecated locale field. Both need a non-null context.
     */
    private static Locale getLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return getContext().getResources().getConfiguration().locale;
        }
    }

    /**
     * The language string is split on "_": "zh_CN" gives Locale("zh", "CN"), "fr" gives
     * Locale("fr"), and extra parts such as in "a_b_c" are ignored. A null language throws at
     * split.
     */
    private static void nativeCallbackInit(String appKey, String language) {
        String[] localeArr = language.split("_");
        // The raw language string is stored through setServerHost; nativeCallbackSetLanguage later
        // reads it back with getServerHost to detect a language change.
        SdkSettings.getInstance().setServerHost(language);
        int arrLength = localeArr.length;
        if (arrLength >= 2) {
            getInstance().locale = new Locale(localeArr[0], localeArr[1]);
        } else if (arrLength == 1) {
            getInstance().locale = new Locale(localeArr[0]);
        }

        // When startConfigLoad returns false, only the locale-driven refresh runs: conversations
        // are refreshed and the React view rebuilt if the saved locale differs, and the app key is
        // not stored and nothing is scheduled after config.
        if (!EnvConfigManager.startConfigLoad(appKey)) {
            refreshConversations(getInstance().locale);
            if (isLocaleChanged(getInstance().locale)) {
                ReactViewManager.getInstance().recreateReactView();
            }
            return;
        }
        AccessManager.getInstance().setAppKey(appKey);

        // Everything in this runnable waits for config; setupBasicInfo runs again so native
        // receives basic info rebuilt from SdkSettings as it stands after config, before the IM
        // host and port are set.
        EnvConfigManager.runAfterConfig(new Runnable() {
            @Override
            public void run() {
                EmotionManager.getInstance().loadPacks();
                setupBasicInfo();
                setIMHostAndPort(SdkSettings.getInstance().getImHost(), SdkSettings.getInstance().getImPort());
                getInstance().startNetworkMonitor();
                StartupTask.start();
                LogReporter.getInstance().startReporting();
            }
        });
    }

    /**
     * Repeated calls register nothing new because each branch checks its field first. Every
     * available, lost or unavailable event calls NetworkUtils.onNetworkStateChanged with the
     * application context.
     */
    public void startNetworkMonitor() {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                if (networkCallback == null) {
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            NetworkUtils.onNetworkStateChanged(getContext());
                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                            NetworkUtils.onNetworkStateChanged(getContext());
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            NetworkUtils.onNetworkStateChanged(getContext());
                        }
                    };
                    // Listing several transports makes the request match a network on any one of
                    // them, as long as it has internet capability.
                    NetworkRequest builder = new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
                    ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.registerNetworkCallback(builder, networkCallback);
                }
            } else {
                if (connectivityReceiver == null) {
                    connectivityReceiver = new NetworkStateReceiver();
                    IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    getContext().registerReceiver(connectivityReceiver, intentFilter);
                }
            }
        } catch (Exception exception) {
            // Both fields are reset on any failure, so the next call attempts registration again
            // from scratch.
            exception.printStackTrace();
            connectivityReceiver = null;
            networkCallback = null;
        }
    }

    /**
     * Each field is cleared only after its unregister call succeeds; if unregistering throws, the
     * field keeps its value.
     */
    public void stopNetworkMonitor() {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                if (networkCallback != null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    networkCallback = null;
                }
            } else {
                if (connectivityReceiver != null) {
                    getContext().unregisterReceiver(connectivityReceiver);
                    connectivityReceiver = null;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Needs the activity set. The external directory is passed as an empty string when Environment
     * reports none or it does not exist; the version code argument is a fixed constant, and the
     * token argument is empty.
     */
    private static void setupBasicInfo() {
        String dataDir = getInstance().activity.getApplicationInfo().dataDir;
        File externalCacheDir = Environment.getExternalStorageDirectory();
        String extDir = "";
        if (externalCacheDir != null) {
            if (externalCacheDir.exists()) {
                extDir = externalCacheDir.getAbsolutePath();
            }
        }
        setBasicInfo(4006004, dataDir, extDir, android.os.Build.MODEL, "", SdkSettings.getInstance().getProtoVersion());
    }

    /**
     * Compares only language and country, so variants are ignored: saved en_US against base en_GB
     * returns true, saved en_US against base en_US returns false. With no context it reports no
     * change; base must be non-null.
     */
    private static boolean isLocaleChanged(Locale base) {
        Context context = getContext();
        if (context != null) {
            Locale curr = LocaleHelper.getSavedLocale(context);
            return !curr.getLanguage().equals(base.getLanguage()) || !curr.getCountry().equals(base.getCountry());
        }
        return false;
    }

    /**
     * Empty or null input is ignored. The language stored by the previous call (setServerHost) is
     * read before it is replaced, to decide whether to rebuild the React view.
     */
    public static void nativeCallbackSetLanguage(String language) {
        if (TextUtils.isEmpty(language)) {
            return;
        }

        String currLanguage = SdkSettings.getInstance().getServerHost();
        String[] localeArr = language.split("_");
        SdkSettings.getInstance().setServerHost(language);
        int arrLength = localeArr.length;
        if (arrLength >= 2) {
            getInstance().locale = new Locale(localeArr[0], localeArr[1]);
        } else if (arrLength == 1) {
            getInstance().locale = new Locale(localeArr[0]);
        }

        // Conversations refresh on a saved-locale comparison, while the React rebuild below uses
        // plain string equality, so "en_us" against a stored "en_US" counts as a change there.
        refreshConversations(getInstance().locale);
        if (!language.equals(currLanguage)) {
            ReactViewManager.getInstance().recreateReactView();
        }
    }

    /**
     * Applies the parsed locale to the context before UI is shown; nativeCallbackStartLilithChatUI
     * calls it just before showing the React view.
     */
    public static void applyLocale() {
        Locale locale = getInstance().locale;
        if (locale == null) {
            return;
        }
        LocaleHelper.wrapWithLocale(getContext(), locale.getLanguage(), locale.getCountry());
    }

    /**
     * On failure it retries after 120 * 1000 ms, which is two minutes, and keeps retrying while a
     * user with uid above 0 is logged in, using that user's uid at retry time rather than the
     * original argument.
     */
    private static void fetchRoomInterval(long uid) {
        ApiRequests.fetchConfig(uid, false, new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject rspData, boolean fromCache, int seq, int result, String message) {
                if (result != 0 || rspData == null) {
                    ThreadManager.executeDelayed(120 * 1000L, new Runnable() {
                        @Override
                        public void run() {
                            UserInfo2 userInfo = SessionManager.getInstance().getCurrentUser();
                            if (userInfo != null && userInfo.uid > 0L) {
                                fetchRoomInterval(userInfo.uid);
                            }
                        }
                    });
                    return;
                }
                // A missing key gives 0, and only a positive interval replaces the cooldown, so a
                // reply of 0 keeps the previous value.
                long interval = rspData.optLong("room_interval");
                if (interval > 0) {
                    CooldownCache.cooldownSeconds = interval;
                }
            }
        });
    }

    /**
     * Does nothing unless the saved locale differs from base. For each conversation with msgType 4
     * or 1, it sends a group basic-info request and clears the stored sender name to an empty
     * string.
     */
    private static void refreshConversations(Locale base) {
        if (!isLocaleChanged(base)) {
            return;
        }

        List<ConversationMessage> list = ConversationMessageDao.getAvailableMessages();

        if (list == null || list.size() <= 0) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            ConversationMessage conv = list.get(i);
            if (conv.msgType == 4 || conv.msgType == 1) {
                ApiRequests.sendByPath("/whmp/group.basicInfo", conv.senderId);
                ConversationMessageDao.setSenderName(conv.msgType, conv.senderId, "");
            }
        }
    }

    /**
     * A uid of 0 is ignored, and the same uid as the current user only refreshes conversations. A
     * different uid switches users: the uid is set before the database and message storage are
     * opened for it, and the previous caches are reset.
     */
    private static void nativeCallbackSetUserInfo(final long uid, final String sessionId, final String serverId) {
        if (uid == 0) {
            return;
        }

        UserInfo2 loginUser = SessionManager.getInstance().getCurrentUser();

        if (loginUser != null && loginUser.uid == uid) {
            refreshConversations(getInstance().locale);
            return;
        }

        boolean firstLaunched = false;
        // firstLaunched is true when no user with a non-zero uid was logged in, which later
        // decides whether the socket is renewed.
        if (loginUser == null || loginUser.uid == 0L) {
            firstLaunched = true;
        }

        // The session id is written as "***" so it never reaches the log.
        Logger.infoFormat("setUserInfo(%d, %s, %s)", uid, "***", serverId);
        SessionManager.getInstance().setUid(uid);
        DbSchemaUpdater.initDatabaseForUser(getContext(), uid);
        refreshConversations(getInstance().locale);
        ReactViewManager.getInstance().recreateReactView();
        // The broker and the error counter are reset so the new user starts without the previous
        // user's message state or error count.
        ChatMessageBroker.resetInstance();
        LilithChatInternal.connectErrorCount = 0;
        MessageStorage.getInstance().init(getContext(), uid);
        UserInfoCache.getInstance().clearCache();
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.USER_SESSION_INITIALIZED);
        final boolean isFirstLaunched = firstLaunched;

        EnvConfigManager.runAfterConfig(new Runnable() {
            @Override
            public void run() {
                // Drops the cached response for the current host before the fresh user, friend and
                // chat list fetches below.
                ResourceCache.getInstance().removeCache(DomainSwitcher.getInstance().getCurrentHost());
                UserSync.fetchUserInfo(uid);
                ApiRequests.fetchFriendList(uid, false, false, null);
                UserSync.fetchChatList(uid);
                FriendListManager.getInstance().refresh(false);
                ChatMessageBroker.getInstance().showUnreadNotification();
                // The socket is renewed only when switching from an earlier user; it runs before
                // the new uid and session are handed to native.
                if (!isFirstLaunched) {
                    renewSocket();
                }
                setCurUIDAndSessionIdAndServerId(uid, sessionId, serverId);

                {
                    // The ordinal of the NetworkUtils type is sent directly, without passing
                    // through mapNetworkType.
                    int networkType = NetworkUtils.getNetworkType(getContext()).ordinal();
                    setNetworkType(networkType);
                }

                {
                    fetchRoomInterval(uid);
                }

                JSONObject imInitLog = new JSONObject();
                try {
                    imInitLog.put("source", "init");
                    imInitLog.put("event_time", TimeAgoUtils.currentTimeMillis());
                    LogReporter.getInstance().isReportable(imInitLog.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Runs at once, without waiting for config, and only when the config entry with key 4 has
        // set the switched flag.
        if (SdkSettings.getInstance().switched) {
            ChatManager.getInstance().init(getInstance().activity);
        }
    }

    /**
     * Posted through ThreadManager rather than run inline; when no activity is stored by then, the
     * request is dropped. The type and parameter string reach the React view through the two
     * bundle keys.
     */
    private static void nativeCallbackStartLilithChatUI(final int type, final String parameters) {
        ThreadManager.post(new Runnable() {
            @Override
            public void run() {
                if (getInstance().activity == null) {
                    return;
                }
                applyLocale();
                Bundle bundle = new Bundle();
                bundle.putInt("nav_to_lilith_chat_ui_type", type);
                bundle.putString("nav_to_lilith_chat_ui_param", parameters);
                ReactViewManager.getInstance().showReactView(bundle);
            }
        });
    }

    /**
     * Data is read as UTF-8 JSON; results handled locally are not forwarded, and all others go to
     * ActionManager. Any failure, including null data or bad JSON, is caught and printed.
     */
    private static void nativeCallbackOnActionResult(byte[] data) {
        try {
            String result = new String(data, "utf-8");
            Logger.info("onActionResult: " + result);
            JSONObject jsonObject = new JSONObject(result);
            if (!handleActionResult(jsonObject)) {
                ActionManager.getInstance().onResponse(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ACTIONID 201 is handled, and it counts as handled even without DATA, so it is never
     * forwarded. The history is stored on ReactViewManager even when null; the event is posted
     * only when the React library is loaded and the JSON-to-array conversion succeeds.
     */
    private static boolean handleActionResult(JSONObject jsonObject) {
        boolean isActionHandled = false;
        if (jsonObject.has("ACTIONID")) {
            int actionType = jsonObject.optInt("ACTIONID");
            JSONObject jsonData = jsonObject.optJSONObject("DATA");
            switch (actionType) {
                case 201:
                    if (jsonData != null) {
                        JSONArray imConnectHistory = jsonData.optJSONArray("im_connect_history");
                        ReactViewManager.getInstance().setImConnectionHistory(imConnectHistory);
                        if (imConnectHistory != null
                                && ReactViewManager.getInstance().isReactSoLoaded) {
                            WritableArray writableArray = null;
                            try {
                                writableArray = JsonConverter.toWritableArray(imConnectHistory);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (writableArray != null) {
                                MessageDispatcher.getInstance().post(MessageEvent.MessageType.IM_CONNECT_HISTORY, writableArray);
                            }
                        }
                    }
                    isActionHandled = true;
                    break;
            }
            if (isActionHandled) {
                Logger.infoFormat("action %d handled", actionType);
            }
        }
        return isActionHandled;
    }

    /**
     * Codes 2 and 3 only count toward the report threshold; 300002 and 300001 add non-empty text
     * to the network check log, and 300001 also posts a connected event; 300003 posts a
     * connect-failed event. Any other code goes to ActionManager.onError.
     */
    private static void nativeCallbackOnActionError(int action, int errorCode, byte[] data) {
        try {
            String result = new String(data, "utf-8");
            Logger.info("onActionError: " + action + ", " + errorCode + ", " + result);
            if (errorCode == 2 || errorCode == 3) {
                connectErrorCount ++;
                if (connectErrorCount == 10) {
                    ErrorLogger.logRateLimited(result, "llc_log_type_tcp_connect_error");
                }
            } else if (errorCode == 300002) {
                if (result.length() > 0) {
                    NetworkCheckManager.getInstance().addLog(result);
                }

            } else if (errorCode == 300001) {
                if (result.length() > 0) {
                    NetworkCheckManager.getInstance().addLog(result);
                }

                MessageDispatcher.getInstance().post(MessageEvent.MessageType.NETWORK_STATE_CONNECTED);
            } else if (errorCode == 300003) {
                MessageDispatcher.getInstance().post(MessageEvent.MessageType.NETWORK_STATE_CONNECT_FAILED);
            } else {
                ActionManager.getInstance().onError(action, errorCode, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The custom action bytes are parsed as UTF-8 JSON. getString, getLong and getInt throw
     * JSONException on a missing key or wrong type, which the outer catch absorbs, so a bad
     * payload leaves the action with no effect.
     */
    private static void nativeCallbackExecuteAction(final int action, byte[] customAction, byte[] params, int callbackId) {
        try {
            String result = new String(customAction, "utf-8");
            Logger.info("executeAction: " + action + ", " + result + ", " + callbackId);
            final JSONObject customActionObj = new JSONObject(result);

            // Cases 1 and 2 open the chat UI in mode 1001 with a prefilled card message, using
            // content type 9 for battle and 8 for location: the native pages read the card as
            // extContent, the React view as the one entry of extArray.
            switch (action) {
                case 1:
                    // 特殊处理battle消息
                    if (customActionObj.has("left_name") && customActionObj.has("right_name")
                            && customActionObj.has("ext_content")) {
                        JSONObject battleMsg = new JSONObject();
                        Context context = getContext();
                        battleMsg.put("contentType", 9);
                        // Without a context the card has no "content" field; the rest is still
                        // built and shown.
                        if (context != null) {
                            battleMsg.put("content", context.getString(R.string.lilithchat_sdk_battle_video_conversation_sub_title));
                        }
                        JSONObject extContentJObj = new JSONObject();
                        extContentJObj.put("left_name", customActionObj.getString("left_name"));
                        extContentJObj.put("right_name", customActionObj.getString("right_name"));
                        extContentJObj.put("ext_content", customActionObj.getString("ext_content"));
                        // Optional fields default to empty strings, so the card object always has
                        // all seven keys.
                        extContentJObj.put("left_subtitle", customActionObj.has("left_subtitle") ? customActionObj.getString("left_subtitle") : "");
                        extContentJObj.put("right_subtitle", customActionObj.has("right_subtitle") ? customActionObj.getString("right_subtitle") : "");
                        extContentJObj.put("left_img_url", customActionObj.has("left_img_url") ? customActionObj.getString("left_img_url") : "");
                        extContentJObj.put("right_img_url", customActionObj.has("right_img_url") ? customActionObj.getString("right_img_url") : "");
                        battleMsg.put("extContent", extContentJObj);
                        battleMsg.put("extArray", new JSONArray().put(extContentJObj));
                        nativeCallbackStartLilithChatUI(1001, battleMsg.toString());
                    }
                    break;
                case 2:
                    // 特殊处理location消息
                    if (customActionObj.has("name") && customActionObj.has("icon_url")) {
                        JSONObject locationMsg = new JSONObject();
                        Context context = getContext();
                        locationMsg.put("contentType", 8);
                        if (context != null) {
                            locationMsg.put("content", context.getString(R.string.lilithchat_sdk_location_message_type));
                        }
                        String nameStr = customActionObj.getString("name");
                        String iconUrl = customActionObj.getString("icon_url");
                        String ext_content = "";
                        if (customActionObj.has("ext_content")) {
                            ext_content = customActionObj.getString("ext_content");
                        }
                        JSONObject extContentJObj = new JSONObject();
                        extContentJObj.put("name", nameStr);
                        extContentJObj.put("icon_url", iconUrl);
                        // Needs a logged-in current user; a null user throws here and the outer
                        // catch leaves the UI unopened.
                        extContentJObj.put("sharer_name", SessionManager.getInstance().getCurrentUser().nickname);
                        extContentJObj.put("ext_content", ext_content);
                        locationMsg.put("extContent", extContentJObj);
                        locationMsg.put("extArray", new JSONArray().put(extContentJObj));
                        nativeCallbackStartLilithChatUI(1001, locationMsg.toString());
                    }
                    break;
                // Sends directly without opening the UI: the text is the mention-all string, a
                // newline, then the content, sent as content type 1. Name and avatar come from the
                // stored conversation row, or empty strings when none exists.
                case 3:
                    // 特殊处理消息
                    if (customActionObj.has("content") && customActionObj.has("target_id")
                            && customActionObj.has("chat_type") && customActionObj.has("tip")) {
                        String msgContent = customActionObj.getString("content");
                        long targetID = customActionObj.getLong("target_id");
                        int chatType = customActionObj.getInt("chat_type");
                        String mentionAllMembersTip = customActionObj.getString("tip");
                        ConversationKey conversationKey = ConversationKey.of(chatType, targetID);
                        try {
                            String ext_content = getContext().getString(R.string.lilithchat_sdk_mention_all_members) + "\n" + msgContent;
                            JSONObject extObj = new JSONObject();
                            extObj.put("chat_mention_all_members", true);
                            extObj.put("chat_mention_all_members_tip", mentionAllMembersTip);

                            ChatMessage msg = ChatMessage.create(conversationKey, SessionManager.getInstance().getCurrentUser().uid, 1, ext_content, extObj);
                            ConversationMessage chatMessage = ConversationMessageDao.getConversationMessage(chatType, targetID);
                            String senderName = "";
                            String senderAvarut = "";
                            if (chatMessage != null) {
                                senderName = chatMessage.senderName;
                                senderAvarut = chatMessage.avatarUrl;
                            }
                            ChatMessageBroker.getInstance().sendMessage(msg, senderName, senderAvarut);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Camera-based avatar upload; case 5 is identical except it requests album
                // permission. Success returns avatar_url; failure returns the code, plus the fixed
                // text "upload failed" when errorDesc is non-empty; errorDesc itself is not sent.
                case 4:
                    if (getInstance().avatarUploader != null) {
                        getInstance().avatarUploader.release();
                    }
                    getInstance().avatarUploader = new AvatarUploader(getInstance().activity, new AvatarUploader.AvatarUploaderListener() {
                        @Override
                        public void onComplete(String downloadUrl, int errorCode, String errorDesc) {
                            try {
                                if (downloadUrl != null) {
                                    JSONObject resultObj = new JSONObject();
                                    resultObj.put("avatar_url", downloadUrl);
                                    NativeNotifier.sendRequestResponse(action, customActionObj, resultObj);
                                } else {
                                    JSONObject errorObj = new JSONObject();
                                    errorObj.put("code", errorCode);
                                    if (errorDesc != null && errorDesc.length() > 0) {
                                        errorObj.put("error", "upload failed");
                                    }
                                    NativeNotifier.sendRequestResponse(action, customActionObj, errorObj);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    getInstance().avatarUploader.requestCameraPermission();
                    break;
                case 5:
                    if (getInstance().avatarUploader != null) {
                        getInstance().avatarUploader.release();
                    }
                    getInstance().avatarUploader = new AvatarUploader(getInstance().activity, new AvatarUploader.AvatarUploaderListener() {
                        @Override
                        public void onComplete(String downloadUrl, int errorCode, String errorDesc) {
                            try {
                                if (downloadUrl != null) {
                                    JSONObject resultObj = new JSONObject();
                                    resultObj.put("avatar_url", downloadUrl);
                                    NativeNotifier.sendRequestResponse(action, customActionObj, resultObj);
                                } else {
                                    JSONObject errorObj = new JSONObject();
                                    errorObj.put("code", errorCode);
                                    if (errorDesc != null && errorDesc.length() > 0) {
                                        errorObj.put("error", "upload failed");
                                    }
                                    NativeNotifier.sendRequestResponse(action, customActionObj, errorObj);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    getInstance().avatarUploader.requestAlbumPermission();
                    break;
                // Needs a logged-in user. black_uid defaults to 0 when absent. On success the
                // friend list is force-refreshed and a follow-up request is sent before answering
                // success; otherwise the answer carries success false and the error code. Case 7
                // does the same with the remove path.
                case 6: {
                    UserInfo2 userInfo = SessionManager.getInstance().getCurrentUser();
                    if (userInfo == null || userInfo.uid <= 0) {
                        break;
                    }

                    JSONObject jsonObject = new JSONObject();
                    final long blackUid = customActionObj.optLong("black_uid");
                    try {
                        jsonObject.put("uid", userInfo.uid);
                        jsonObject.put("black_uid", blackUid);
                        HttpTransport.postPacket("/whmp/blacklist.add", jsonObject.toString(), new ResponseCallback() {
                            @Override
                            public void onResult(JSONObject result, int errorCode, String errorMessage) {
                                JSONObject resultObj = new JSONObject();
                                if (errorCode == 0) {
                                    FriendListManager.getInstance().refresh(true);
                                    ApiRequests.sendRequest(ApiRequests.BLACKLIST_IS_ADDED, SessionManager.getInstance().getCurrentUser().uid, blackUid);
                                    try {
                                        resultObj.put("success", true);
                                        NativeNotifier.sendRequestResponse(action, customActionObj, resultObj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        resultObj.put("success", false);
                                        resultObj.put("error", errorCode);
                                        NativeNotifier.sendRequestResponse(action, customActionObj, resultObj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 7: {
                    UserInfo2 userInfo = SessionManager.getInstance().getCurrentUser();
                    if (userInfo == null || userInfo.uid <= 0) {
                        break;
                    }
                    JSONObject jsonObject = new JSONObject();
                    final long blackUid = customActionObj.optLong("black_uid");
                    try {
                        jsonObject.put("uid", userInfo.uid);
                        jsonObject.put("black_uid", blackUid);
                        HttpTransport.postPacket("/whmp/blacklist.remove", jsonObject.toString(), new ResponseCallback() {
                            @Override
                            public void onResult(JSONObject result, int errorCode, String errorMessage) {
                                JSONObject resultObj = new JSONObject();
                                if (errorCode == 0) {
                                    FriendListManager.getInstance().refresh(true);
                                    ApiRequests.sendRequest(ApiRequests.BLACKLIST_IS_ADDED, SessionManager.getInstance().getCurrentUser().uid, blackUid);
                                    try {
                                        resultObj.put("success", true);
                                        NativeNotifier.sendRequestResponse(action, customActionObj, resultObj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        resultObj.put("success", false);
                                        resultObj.put("error", errorCode);
                                        NativeNotifier.sendRequestResponse(action, customActionObj, resultObj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Answers with whatever FriendListManager holds once the refresh callback runs,
                // whatever its error code; null items and items whose toJson is null are skipped.
                case 8: {
                    UserInfo2 userInfo = SessionManager.getInstance().getCurrentUser();
                    if (userInfo == null || userInfo.uid <= 0) {
                        break;
                    }
                    boolean force = customActionObj.optBoolean("force", false);
                    FriendListManager.getInstance().refreshWithCallback(force, new JsonResponseCallback<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject rspData, boolean fromCache, int seq, int errorCode, String errorMessage) {
                            try {
                                JSONArray blackListReturn = new JSONArray();
                                List<ContactItem> blackList = FriendListManager.getInstance().getItems();
                                if (blackList != null && !blackList.isEmpty()) {
                                    for (ContactItem obj:blackList) {
                                        if (obj == null) continue;
                                        JSONObject json = obj.toJson();
                                        if (json == null) continue;
                                        blackListReturn.put(json);
                                    }
                                }
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("black_list", blackListReturn);
                                NativeNotifier.sendRequestResponse(action, customActionObj, jsonObject);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                case 9: {
                    if (getInstance().imageUploader != null) {
                        getInstance().imageUploader.destroy();
                    }

                    // Absent max_image_side gives 0, which is passed to the uploader as is.
                    int maxSide = customActionObj.optInt("max_image_side", 0);
                    getInstance().imageUploader = new CustomImageUploader(getInstance().activity, maxSide, new CustomImageUploader.CustomImageUploaderListener() {
                        @Override
                        public void onComplete(String downloadUrl, boolean userCancelled, boolean unsafeContent) {
                            try {
                                if (downloadUrl != null) {
                                    JSONObject resultObj = new JSONObject();
                                    resultObj.put("image_url", downloadUrl);
                                    NativeNotifier.sendRequestResponse(action, customActionObj, resultObj);
                                } else {
                                    // Cancellation is checked first, so a cancelled flow reports
                                    // code 1 even if unsafeContent is also set; code 3 covers
                                    // every other failure without a URL. Case 10 repeats this with
                                    // album permission.
                                    if (userCancelled) {
                                        JSONObject errorObj = new JSONObject();
                                        errorObj.put("error_code", 1);
                                        errorObj.put("error_msg", "cancelled");
                                        NativeNotifier.sendRequestResponse(action, customActionObj, errorObj);
                                    } else if (unsafeContent) {
                                        JSONObject errorObj = new JSONObject();
                                        errorObj.put("error_code", 2);
                                        errorObj.put("error_msg", "pornographic or terrorism");
                                        NativeNotifier.sendRequestResponse(action, customActionObj, errorObj);
                                    } else {
                                        JSONObject errorObj = new JSONObject();
                                        errorObj.put("error_code", 3);
                                        errorObj.put("error_msg", "upload failed");
                                        NativeNotifier.sendRequestResponse(action, customActionObj, errorObj);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    getInstance().imageUploader.requestCameraPermission();
                    break;
                }
                case 10: {
                    if (getInstance().imageUploader != null) {
                        getInstance().imageUploader.destroy();
                    }

                    int maxSide = customActionObj.optInt("max_image_side", 0);
                    getInstance().imageUploader = new CustomImageUploader(getInstance().activity, maxSide, new CustomImageUploader.CustomImageUploaderListener() {
                        @Override
                        public void onComplete(String downloadUrl, boolean userCancelled, boolean unsafeContent) {
                            try {
                                if (downloadUrl != null) {
                                    JSONObject resultObj = new JSONObject();
                                    resultObj.put("image_url", downloadUrl);
                                    NativeNotifier.sendRequestResponse(action, customActionObj, resultObj);
                                } else {
                                    if (userCancelled) {
                                        JSONObject errorObj = new JSONObject();
                                        errorObj.put("error_code", 1);
                                        errorObj.put("error_msg", "cancelled");
                                        NativeNotifier.sendRequestResponse(action, customActionObj, errorObj);
                                    } else if (unsafeContent) {
                                        JSONObject errorObj = new JSONObject();
                                        errorObj.put("error_code", 2);
                                        errorObj.put("error_msg", "pornographic or terrorism");
                                        NativeNotifier.sendRequestResponse(action, customActionObj, errorObj);
                                    } else {
                                        JSONObject errorObj = new JSONObject();
                                        errorObj.put("error_code", 3);
                                        errorObj.put("error_msg", "upload failed");
                                        NativeNotifier.sendRequestResponse(action, customActionObj, errorObj);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    getInstance().imageUploader.requestAlbumPermission();
                    break;
                }
                case 11: {
                    // optString gives an empty string when room_id is absent.
                    String roomId = customActionObj.optString("room_id");
                    ChatManager.getInstance().sendBytes(roomId, null);
                    break;
                }
                case 12: {
                    ChatManager.getInstance().reset();
                    break;
                }
                case 13: {
                    // Acts only when "enable" is present; a non-boolean value throws and the outer
                    // catch skips it. Case 14 follows the same rule for silent mode.
                    if (customActionObj.has("enable")) {
                        boolean isActive = customActionObj.getBoolean("enable");
                        ChatManager.getInstance().setActive(isActive);
                    }
                    break;
                }
                case 14: {
                    if (customActionObj.has("enable")) {
                        boolean isSilent = customActionObj.getBoolean("enable");
                        ChatManager.getInstance().setSilent(isSilent);
                    }
                    break;
                }
                case 15: {
                    ChatManager.getInstance().isConnected();
                    break;
                }
                case 16: {
                    ChatManager.getInstance().isSupported();
                    break;
                }
                case 17: {
                    try {
                        // A missing or non-boolean is_show is ignored; a null current user throws
                        // a NullPointerException that the outer catch absorbs.
                        final boolean isShow = customActionObj.getBoolean("is_show");
                        UserInfo2 userInfo = SessionManager.getInstance().getCurrentUser();
                        userInfo.showing = isShow;
                        MessageDispatcher.getInstance().post(MessageEvent.MessageType.UPDATE_USER_INFO, userInfo);
                    } catch (JSONException e) {
                        // ignored
                    }
                    break;
                }
                case 18: {
                    try {
                        long shareMessageId = customActionObj.getLong("share_message_id");
                        int shareMessageType = customActionObj.getInt("share_message_type");
                        boolean isRead = customActionObj.getBoolean("is_read");
                        // The database stores 1 for read and 0 for unread, while the event carries
                        // 1280 or 1024. For example, id 42 marked read writes 1 and posts state
                        // 1280.
                        int finalState = 1024;
                        if (isRead) {
                            finalState = 1280;
                        }
                        ShareMessageDao.updateShareState(shareMessageId, shareMessageType, isRead ? 1 : 0);
                        WritableMap map = ReactMapFactory.createMap();
                        if (map != null) {
                            // WritableMap has no long setter, so the id travels as a double.
                            map.putDouble("shareId", shareMessageId);
                            map.putInt("type", shareMessageType);
                            map.putInt("state", finalState);
                            MessageDispatcher.getInstance().post(MessageEvent.MessageType.CHAT_MSG_STATE_CHANGED, map);
                        }
                        // The count-changed event carries no payload.
                        MessageDispatcher.getInstance().post(MessageEvent.MessageType.SHARE_MSG_COUNT_CHANGED, (Object) null);
                    } catch (JSONException e) {
                        // ignored
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void nativeCallbackCloseLilithChatUI() {
        try {
            // Orientation is restored before the view is hidden; a failure in either is caught and
            // printed.
            ReactViewManager.getInstance().restoreOrientation();
            ReactViewManager.getInstance().hideReactView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void nativeCallbackAddChatSelectCommand(byte[] data) {
        try {
            String result = new String(data, "utf-8");
            // The decoded UTF-8 JSON text is handed to the registry unparsed.
            CommandRegistry.getInstance().registerJson(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Levels 2 to 6 map to error, info, warn, debug and verbose; any other level is dropped. Tag
     * and message join with no separator, so tag "Net" and message "up" log "Netup".
     */
    public static void nativeCallbackLog(int level, byte[] tag, byte[] message) {
        try {
            String tagStr = new String(tag, "utf-8");
            String msgStr = new String(message, "utf-8");

            if (level == 2) {
                Logger.error(tagStr + msgStr);
            } else if (level == 3) {
                Logger.info(tagStr + msgStr);
            } else if (level == 4) {
                Logger.warn(tagStr + msgStr);
            } else if (level == 5) {
                Logger.debug(tagStr + msgStr);
            } else if (level == 6) {
                Logger.verbose(tagStr + msgStr);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null input, or one lacking any of title, content, title_bg_color or content_img_url,
     * yields an empty object, and that empty object still becomes one entry downstream.
     */
    private static JSONObject buildShareMessage(JSONObject actionObj) {
        JSONObject msgJSONObject = new JSONObject();

        if (actionObj == null) {
            return msgJSONObject;
        }
        try {
            if (actionObj.has("title")
                    && actionObj.has("content")
                    && actionObj.has("title_bg_color")
                    && actionObj.has("content_img_url")) {
                String title = actionObj.getString("title");
                String content = actionObj.getString("content");
                String color = actionObj.getString("title_bg_color");
                String img = actionObj.getString("content_img_url");
                String read_img = "";
                read_img = actionObj.optString("content_read_img_url");
                JSONObject languageJSON = actionObj.optJSONObject("language_list");
                String extContent = "";
                extContent = actionObj.optString("ext_content", "");
                msgJSONObject.put("title", title);
                msgJSONObject.put("content", content);
                msgJSONObject.put("content_img_url", img);
                msgJSONObject.put("title_bg_color", color);
                // putOpt skips a null language list, so the key is absent rather than null.
                msgJSONObject.putOpt("language_list", languageJSON);
                msgJSONObject.put("ext_content", extContent);
                msgJSONObject.putOpt("content_read_img_url", read_img);

                // 便捷字段：payloads中加入chat_ext_share_id和chat_ext_share_type
                if (actionObj.has("share_message_id") && actionObj.has("share_message_type")) {
                    long chatExtShareId = actionObj.optLong("share_message_id");
                    int chatExtShareType = actionObj.optInt("share_message_type");
                    msgJSONObject.putOpt("chat_ext_share_id", chatExtShareId);
                    msgJSONObject.putOpt("chat_ext_share_type", chatExtShareType);
                }
                // 是否显示翻译按钮
                if (actionObj.has("is_show_translation_button")) {
                    boolean isShowTranslation = actionObj.optBoolean("is_show_translation_button");
                    msgJSONObject.putOpt("is_show_translation_button", isShowTranslation);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msgJSONObject;
    }

    /**
     * The message text is the title in brackets, e.g. title "Event" gives "[Event]". The stored
     * name and avatar are used only when both are non-empty; otherwise the message goes out with
     * the target id as name and no avatar.
     */
    private static void sendShareCard(final ConversationKey key, int contentType, final JSONObject shareMsgJSONObject) {
        ChatMessage shareMsg = ChatMessage.create(key, SessionManager.getInstance().getCurrentUser().uid, contentType, String.format("[%s]", shareMsgJSONObject.optString("title", "")), shareMsgJSONObject);
        ConversationMessage chatMessage = ConversationMessageDao.getConversationMessage(key.msgType, key.targetId);
        if (chatMessage != null && chatMessage.senderName != null && chatMessage.avatarUrl != null
                && chatMessage.senderName.length() > 0 && chatMessage.avatarUrl.length() > 0) {
            ChatMessageBroker.getInstance().sendMessage(shareMsg, chatMessage.senderName, chatMessage.avatarUrl);
        } else {
            ChatMessageBroker.getInstance().sendMessage(shareMsg, String.format(Locale.getDefault(), "%d", key.targetId), "");
            // The info fetch depends on msgType: 2 loads user info, 4 or 1 loads group info, 5
            // loads channel info; any other msgType sends with the id as name and stops there.
            // Each successful reply writes name and avatar back to the conversation row on a
            // background thread.
            if (key.msgType == 2) {
                ApiRequests.fetchUserBasicInfo(key.targetId, true, true, new JsonResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject rspData, boolean fromCache, int seq, int result, String errorMsg) {
                        if (result != 0 || rspData == null) {
                            return;
                        }
                        ThreadManager.execute(new Runnable() {
                            @Override
                            public void run() {
                                String senderName = rspData.optString("nickname");
                                String senderAvarut = rspData.optString("avatar_url");
                                ConversationMessageDao.setSenderNameAndAvatar(key.msgType, key.targetId, senderName, senderAvarut);
                            }
                        });
                    }
                });
            } else if (key.msgType == 4 || key.msgType == 1) {
                ApiRequests.fetchGroupBasicInfo(key.targetId, true, new JsonResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject rspData, boolean fromCache, int seq, int result, String errorMsg) {
                        if (result != 0 || rspData == null) {
                            return;
                        }
                        ThreadManager.execute(new Runnable() {
                            @Override
                            public void run() {
                                String groupName = rspData.optString("group_name");
                                String groupAvatarUrl = rspData.optString("group_avatar_url");
                                ConversationMessageDao.setSenderNameAndAvatar(key.msgType, key.targetId, groupName, groupAvatarUrl);
                            }
                        });
                    }
                });
            } else if (key.msgType == 5) {
                ApiRequests.fetchChannelInfo(key.targetId, true, new JsonResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject rspData, boolean fromCache, int seq, int result, String errorMsg) {
                        if (result != 0 || rspData == null) {
                            return;
                        }
                        ThreadManager.execute(new Runnable() {
                            @Override
                            public void run() {
                                String channelName = rspData.optString("name");
                                JSONArray members = rspData.optJSONArray("members");
                                List<Long> memberUids = new ArrayList<>();
                                for (int i = 0; i < members.length(); i++) {
                                    JSONObject memberData = members.optJSONObject(i);
                                    if (memberData != null) {
                                        memberUids.add(memberData.optLong("uid"));
                                    }
                                }
                                // A channel avatar is joined from member avatars through
                                // GroupChannelHelper, using the uids of every non-null member
                                // entry in order.
                                String avtarJoined = GroupChannelHelper.joinAvatarUrls(memberUids);
                                ConversationMessageDao.setSenderNameAndAvatar(key.msgType, key.targetId, channelName, avtarJoined);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * share_type defaults to 1 and is_at_all counts only when it equals 1. Type 1 opens the
     * forwarding UI with the whole card array; type 2 sends cards directly; any other type does
     * nothing.
     */
    private static void handleShareMessages(final JSONObject actionObj, JSONArray shareMsgJSONObjects) {
        int share_type = actionObj.optInt("share_type", 1);
        int is_at_all = actionObj.optInt("is_at_all");
        boolean isAtAllFlag = is_at_all == 1 ? true : false;
        try {
            // 跳转到转发分享的卡片消息页面
            if (share_type == 1) {
                JSONArray targetIdList = actionObj.optJSONArray("target_id_list");
                // other_target_type defaults to 1 when absent.
                int other_target_type = 1;
                if (actionObj.has("other_target_type")) {
                    other_target_type = actionObj.getInt("other_target_type");
                }
                JSONObject forwardingMsgObj = new JSONObject();
                forwardingMsgObj.put("contentType", 10);
                forwardingMsgObj.putOpt("targetIdList", targetIdList);
                forwardingMsgObj.put("otherTargetType", other_target_type);
                forwardingMsgObj.put("isMentionAll", isAtAllFlag);
                forwardingMsgObj.put("extArray", shareMsgJSONObjects);
                nativeCallbackStartLilithChatUI(1001, forwardingMsgObj.toString());
            } else if (share_type == 2) {
                // Direct sending needs both target_id and chat_type; without either, nothing is
                // sent.
                if (!actionObj.has("target_id") || !actionObj.has("chat_type")) {
                    return;
                }
                long targetId = actionObj.getLong("target_id");
                int chatType = actionObj.getInt("chat_type");
                ConversationKey conversationKey = ConversationKey.of(chatType, targetId);
                // The mention-all text message goes out before the cards and uses only the first
                // card's title, or an empty title when that entry is not an object.
                if (isAtAllFlag) {
                    try {
                        JSONObject jObj = shareMsgJSONObjects.optJSONObject(0);
                        String title = "";
                        if (jObj != null) {
                            title = jObj.optString("title", "");
                        }
                        String descriptionStr = String.format("%s %s",getContext().getResources().getString(R.string.lilithchat_sdk_mention_all_members), title);
                        JSONObject extObj = new JSONObject();
                        extObj.put("chat_mention_all_members", true);
                        extObj.put("chat_mention_all_members_with_share_message", true);

                        ChatMessage msg = ChatMessage.create(conversationKey, SessionManager.getInstance().getCurrentUser().uid, 1, descriptionStr, extObj);
                        ConversationMessage chatMessage = ConversationMessageDao.getConversationMessage(chatType, conversationKey.targetId);
                        String senderName = "";
                        String senderAvarut = "";
                        if (chatMessage != null) {
                            senderName = chatMessage.senderName;
                            senderAvarut = chatMessage.avatarUrl;
                        }
                        ChatMessageBroker.getInstance().sendMessage(msg, senderName, senderAvarut);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Each card is sent separately with content type 10; entries that are not objects
                // are skipped.
                for (int i = 0; i < shareMsgJSONObjects.length(); i++) {
                    JSONObject shareMsgJSONObject = shareMsgJSONObjects.optJSONObject(i);
                    if (shareMsgJSONObject != null) {
                        sendShareCard(conversationKey, 10, shareMsgJSONObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void nativeCallbackExecuteShareMessage(byte[] data) {
        try {
            String result = new String(data, "utf-8");
            final JSONObject actionObj = new JSONObject(result);
            // With message_list each entry becomes one card, a non-object entry giving an empty
            // card; without it the whole action object is read as a single card.
            if (actionObj.has("message_list")) {
                JSONArray messageList = actionObj.getJSONArray("message_list");
                JSONArray extShareMsgJSONArray = new JSONArray();
                for (int i = 0; i < messageList.length(); i++) {
                    JSONObject extShareMsgJSONObject = buildShareMessage(messageList.optJSONObject(i));
                    extShareMsgJSONArray.put(extShareMsgJSONObject);
                }
                handleShareMessages(actionObj, extShareMsgJSONArray);
            } else {
                JSONArray extShareMsgJSONArray = new JSONArray();
                JSONObject extShareMsgJSONObject = buildShareMessage(actionObj);
                extShareMsgJSONArray.put(extShareMsgJSONObject);
                handleShareMessages(actionObj, extShareMsgJSONArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the conversation list in order and returns the first match on both sender id and chat
     * type, or 0 when none matches; timestamps are logged around the scan.
     */
    public static int nativeCallbackGetChatUnreadCount(long senderId, int chatType) {
        Logger.infoFormat("timestap java begin = %d", System.currentTimeMillis());
        List<ConversationMessage> list = ConversationMessageDao.getAvailableMessages();
        for (int i = 0; i < list.size(); i++) {
            ConversationMessage conv = list.get(i);
            if (conv.senderId == senderId && conv.msgType == chatType) {
                Logger.infoFormat("timestap java end = %d", System.currentTimeMillis());
                return conv.unreadCount;
            }
        }
        Logger.infoFormat("timestap java end = %d", System.currentTimeMillis());
        return 0;
    }

    /**
     * Answers with an empty array when the conversation has no stored messages. Otherwise it finds
     * a start key, either without a message id or around the given one, with an offset of 1 -
     * count, e.g. -19 for count 20, then loads count entries and pushes them.
     */
    public static void nativeCallbackGetChatMessageList(final long callbackId, final long targetId,
                                       final int chatType, final long messageId, final int count,
                                        final int messageType, final int gameExtType) {

        MessageStorage storage = MessageStorage.getInstance();

        storage.loadMessageCount(ConversationKey.of(chatType, targetId), new BaseMessageCell() {
            @Override
            public void onCountLoaded(int countInDb) {
                if (countInDb <= 0) {
                    NativeNotifier.sendChatMessageList(callbackId, new JSONArray());
                    return;
                }

                final MessageKey currentKey;
                if (messageId == 0) {
                    currentKey = MessageStorage.getInstance().getLoader().findKey(1, 0L, 0, 1 - count);
                } else {
                    currentKey = MessageStorage.getInstance().getLoader().findKeyAround(ConversationKey.of(chatType, targetId), messageId, 1, 1 - count);
                }

                ConversationRecord record = MessageStorage.getInstance().getLoader().loadRecord(currentKey, count);

                pushChatMessages(callbackId, targetId, chatType, record, messageType, gameExtType);
                return;
            }
        });
    }

    public static void nativeCallbackSendMessage(final long targetId, final int chatType,
                                                 final int msgType, final String content, String extString) {
        ConversationKey key = ConversationKey.of(chatType, targetId);
        // ext is null unless extString is given; then it is wrapped under "ext_content".
        JSONObject extObj = null;
        if (extString != null) {
            try {
                extObj = new JSONObject();
                extObj.put("ext_content", extString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ChatMessage msg = ChatMessage.create(key, SessionManager.getInstance().getCurrentUser().uid, msgType, content, extObj);
        ConversationMessage chatMessage = ConversationMessageDao.getConversationMessage(chatType, key.targetId);
        String senderName = "";
        String senderAvarut = "";
        // Name and avatar come first from the conversation row, then by chat type from the user
        // cache (2) or cached group info (1, 4, 5); an unsupported type is logged and the message
        // is still sent with empty name and avatar.
        if (chatMessage != null) {
            senderName = chatMessage.senderName;
            senderAvarut = chatMessage.avatarUrl;
        } else if (chatType == 2) {
            UserBasicInfo basicInfo = UserInfoCache.getInstance().getUserInfo(targetId);
            if (basicInfo != null) {
                senderName = basicInfo.nickname;
                senderAvarut = basicInfo.avatarUrl;
            }
        } else if (chatType == 1 || chatType == 4 || chatType == 5) {
            JSONObject rspData = ResourceCache.getCache().get(ApiRequests.GROUP_BASIC_INFO, targetId);
            if (rspData != null) {
                senderName = rspData.optString("group_name");
                senderAvarut = rspData.optString("group_avatar_url");
            }
        } else {
            Log.e("LilithChatInternal", "the chattype=" + chatType + "is not supported");
        }
        ChatMessageBroker.getInstance().sendMessage(msg, senderName, senderAvarut);
    }

    /**
     * Looks up the callback registered under this id in sendRequest and runs it with the result
     * bytes.
     */
    public static void nativeCallbackRunnable(final int callbackId, byte[] resultData) {
        CallbackRegistry.getInstance().dispatch(callbackId, resultData);
    }

    public static void nativeCallbackPostLogin(byte[] imSessionId, int reConnectCount) {
        SdkSettings.getInstance().setRetryCount(reConnectCount);
        // The session id is decoded only to show "***" in the log; it is not stored here.
        String sessionId = null;
        if (imSessionId != null) {
            try {
                sessionId = new String(imSessionId, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        Logger.info("post login, im_sid = " + (sessionId != null ? "***" : null));

        // The last common message id is restored before pulling, so the pull starts from the
        // restored position.
        ChatMessageBroker.getInstance().restoreLastCommonMsgId();
        ChatMessageBroker.getInstance().pullLastMsgIds();
    }

    /**
     * Bytes that fail to decode or parse leave the object null and nothing is dispatched. Chat
     * pushes are handled before the common sync notice.
     */
    public static void nativeCallbackHeartbeatResp(byte[] resultData) {
        JSONObject resultObj = null;
        if (resultData != null) {
            try {
                String heartbeatRes = new String(resultData, "utf-8");
                resultObj = new JSONObject(heartbeatRes);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        Logger.info("heartbeart resp, resp = " + (resultObj != null ? resultObj.toString() : null));

        if (resultObj != null) {
            JSONArray chatMsgArray = resultObj.optJSONArray("chat_msg_push_m");
            if (chatMsgArray != null) {
                ChatMessageBroker.getInstance().handleMessageArray(chatMsgArray);
            }
            JSONObject commonMsgObj = resultObj.optJSONObject("common_msg_push");
            if (commonMsgObj != null) {
                ChatMessageBroker.getInstance().handleSyncNotify(commonMsgObj);
            }
        }
    }

    /**
     * messageType 1 keeps incoming messages only, 2 outgoing only, and any other value keeps both.
     * A positive gameExtType keeps only that content type. The collected array is sent once, when
     * loading finishes.
     */
    private static void pushChatMessages(final long callbackId, final long targetId,
                                 final int chatType, ConversationRecord record, final int messageType, final int gameExtType) {
        ConversationKey key = ConversationKey.of(chatType, targetId);
        MessageStorage.getInstance().loadMessages(key, record, new MessageLoader.LoadCallback() {
            // Each load gets its own array inside this callback, so concurrent loads do not mix
            // results.
            private JSONArray result = new JSONArray();
            @Override
            public void onMessage(ChatMessage msg) {
                if (messageType == 1) {
                    if (msg.isOutgoing()) {
                        return;
                    }
                } else if (messageType == 2) {
                    if (!msg.isOutgoing()) {
                        return;
                    }
                }

                if (gameExtType > 0) {
                    if (msg.getContentType() != gameExtType) {
                        return;
                    }
                }
                MessageKey messageKey = msg.getKey();
                JSONObject msgJson = new JSONObject();
                try {
                    msgJson.put("target_id", msg.targetId);
                    // -1 marks a message with no key.
                    msgJson.put("message_index", messageKey == null ? -1L : messageKey.getIndex());
                    msgJson.put("uid", msg.uid);
                    msgJson.put("name", msg.getSenderName());
                    msgJson.put("avatar_url", msg.getSenderAvatarUrl());
                    msgJson.put("content", msg.content == null ? "" : msg.content);
                    msgJson.put("ext_content", msg.extContent == null ? new JSONObject() : msg.extContent);
                    msgJson.put("timestamp", msg.timestamp);
                    msgJson.put("msg_type", msg.msgType);
                    msgJson.put("content_type", msg.getContentType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                result.put(msgJson);
            }

            @Override
            public void onLoaded(int total, ChatMessage firstDbMessage, ChatMessage lastDbMessage, MessageLoader.LoadState state) {
                NativeNotifier.sendChatMessageList(callbackId, result);
            }
        });
    }

    /**
     * Forwards the permission result as an event; the payload is an Object array in the order
     * request code, permissions, grant results, and the stored activity goes along with it.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.REQUEST_PERMISSION_CALLBACK,
                new Object[]{requestCode , permissions, grantResults},
                1, activity);
    }

    /**
     * Same event pattern for activity results, with request code, result code and intent in that
     * order.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.ACTIVITY_RESULT_CALLBACK,
                new Object[]{requestCode, resultCode, data},
                1, activity);
    }

    /**
     * Each entry is handled in its own try, so one bad entry does not stop the rest; the outer
     * catch covers bytes that are not a JSON array.
     */
    private static void nativeCallbackSetIMConfig(byte[] configData) {
        try {
            String config = new String(configData, "utf-8");
            JSONArray configArray = new JSONArray(config);
            Log.e("LilithChatInternal", "SetIMConfig json = " + config);
            for (int i = 0; i < configArray.length(); i++) {
                try {
                    JSONObject configObj = configArray.optJSONObject(i);
                    if (configObj == null) {
                        continue;
                    }
                    int key = configObj.optInt("key", 0);
                    switch (key) {
                        case 1:
                            // 控制edge内缩入参
                            JSONObject params = configObj.optJSONObject("value");
                            if (params != null) {
                                // Insets are divided by screen density and truncated, e.g. top 90
                                // at density 3.0 gives 30, and 100 at density 3.0 gives 33.
                                float density = CommonUtil.getDensity(getContext());
                                int top = (int) (params.optInt("top", 0) / density);
                                int left = (int) (params.optInt("left", 0) / density);
                                int bottom = (int) (params.optInt("bottom", 0) / density);
                                int right = (int) (params.optInt("right", 0) / density);
                                ReactViewManager.getInstance().setReactViewEdge(top, left, bottom, right);
                            }
                            break;
                        case 2:
                            JSONObject jsonDebugObj = configObj.optJSONObject("value");
                            if (jsonDebugObj != null) {
                                // When is_show is false only testMode changes and the earlier list
                                // and flags stay as they were.
                                SdkSettings.getInstance().testMode = jsonDebugObj.optBoolean("is_show", false);
                                if (SdkSettings.getInstance().testMode) {
                                    JSONArray targetIdArray = jsonDebugObj.optJSONArray("target_id_list");
                                    if (targetIdArray != null) {
                                        SdkSettings.getInstance().imConfigArray = targetIdArray;
                                    }
                                    if (jsonDebugObj.has("other_target_type")) {
                                        // other_target_type 1 sets both flags, 2 only debugMode, 3
                                        // only logEnabled, and any other value clears both; when
                                        // the key is absent neither flag changes.
                                        int otherTargetType = jsonDebugObj.optInt("other_target_type", 1);
                                        boolean debugModeFlag = (otherTargetType == 1 || otherTargetType == 2) ? true : false;
                                        boolean logModeFlag = (otherTargetType == 1 || otherTargetType == 3) ? true : false;
                                        SdkSettings.getInstance().debugMode = debugModeFlag;
                                        SdkSettings.getInstance().logEnabled = logModeFlag;
                                    }
                                }
                                // React receives the full config only when its library is already
                                // loaded; case 3 follows the same rule.
                                if (ReactViewManager.getInstance().isReactSoLoaded) {
                                    MessageDispatcher.getInstance().post(MessageEvent.MessageType.UPDATE_CONFIG, RNConfigWrapper.getConfig());
                                }
                            }
                            break;
                        case 3:
                            JSONObject jsonObject = configObj.optJSONObject("value");
                            if (jsonObject != null) {
                                SdkSettings.getInstance().offline = jsonObject.optBoolean("is_show", false);
                                if (SdkSettings.getInstance().offline) {
                                    SdkSettings.getInstance().shareMessageType = jsonObject.optInt("share_message_type");
                                    SdkSettings.getInstance().connected = jsonObject.optBoolean("is_collect_send_message");
                                    JSONArray targetIdList = jsonObject.optJSONArray("target_id_list");
                                    if (targetIdList != null) {
                                        SdkSettings.getInstance().bizConfigArray = targetIdList;
                                    }
                                    if (jsonObject.has("other_target_type")) {
                                        // Same 1, 2, 3 scheme as key 2: 1 sets autoReconnect and
                                        // forceRefresh, 2 only autoReconnect, 3 only forceRefresh.
                                        int otherTargetType = jsonObject.optInt("other_target_type", 1);
                                        boolean reconnectFlag = (otherTargetType == 1 || otherTargetType == 2) ? true : false;
                                        boolean updateSessionFlag = (otherTargetType == 1 || otherTargetType == 3) ? true : false;
                                        SdkSettings.getInstance().autoReconnect = reconnectFlag;
                                        SdkSettings.getInstance().forceRefresh = updateSessionFlag;
                                    }
                                }
                                if (ReactViewManager.getInstance().isReactSoLoaded) {
                                    MessageDispatcher.getInstance().post(MessageEvent.MessageType.UPDATE_CONFIG, RNConfigWrapper.getConfig());
                                }
                            }
                            break;
                        case 4:
                            JSONObject switchObj = configObj.optJSONObject("value");
                            if (switchObj != null) {
                                // Read later by nativeCallbackSetUserInfo to decide whether
                                // ChatManager is initialised.
                                SdkSettings.getInstance().switched = switchObj.optBoolean("is_open", false);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed table: 1, 2, 3, 4, 5, 6 map to 1, 7, 0, 8, 6, 10; any other input maps to -1.
     */
    public static int mapNetworkType(int networkType) {
        int result = -1;
        switch (networkType) {
            case 1: {
                result = 1;
                break;
            }
            case 2: {
                result = 7;
                break;
            }
            case 3: {
                result = 0;
                break;
            }
            case 4: {
                result = 8;
                break;
            }
            case 5: {
                result = 6;
                break;
            }
            case 6: {
                result = 10;
                break;
            }
        }

        return result;
    }

    /**
     * Fixed table: 0, 1, 6, 7, 8, 10 map to 3, 1, 5, 2, 4, 6, and anything else to 6. Applied
     * after mapNetworkType it returns each input 1 to 6 to itself, e.g. 2 to 7 to 2, and the -1
     * for other inputs becomes 6.
     */
    public static int mapAccessType(int accessType) {
        int result = 6;
        switch (accessType) {
            case 0: {
                result = 3;
                break;
            }
            case 1: {
                result = 1;
                break;
            }
            case 6: {
                result = 5;
                break;
            }
            case 7: {
                result = 2;
                break;
            }
            case 8: {
                result = 4;
                break;
            }
            case 10: {
                result = 6;
                break;
            }
        }

        return result;
    }
}
