/*
 * Stores log lines, crashes, event reports and numbered report records through LogSQLiteHelper,
 * then uploads them over HTTP from background threads and deletes the rows that the server
 * accepts. The singleton must get onCreate before anything else. onCreate creates the database
 * helper and three handler threads, chains a crash handler, starts two upload timers and may send
 * a one-time install report. Uploads run from timer tasks, from the public report methods and from
 * insertLog, and they end in postHttpRequestSync or getHttpRequestSync, which retry and switch
 * between the primary and backup hosts. All paths share mSQLiteHelper, the handlers, the host
 * flags and the listener, and static locks keep each timer task's runs from overlapping.
 */
package com.galnotra.sdk.logger;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.galnotra.sdk.common.Constant.LogConstants;
import com.galnotra.sdk.common.util.HttpUtil;
import com.galnotra.sdk.common.util.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide logger reached only through getInstance. Host choice is read on each request from
 * mIsDebug, mIsDomestic and overrideLogHost, so later setter calls affect requests built after
 * them.
 */
public class LogManager {
    private final static String TAG = "LogManager";

    // log hosts
    private static final String RELEASE_LOG_HOST = "stats.example";
    /**
     * Returned by getLogRetryHost in release, non-domestic mode, so failed requests to
     * RELEASE_LOG_HOST are retried here.
     */
    private static final String RELEASE_LOG_BACKUP_HOST = "stats-backup.example";
    /**
     * Both getLogHost and getLogRetryHost return this host in debug mode, so retries in debug go
     * back to the same host.
     */
    private static final String DEBUG_LOG_HOST = "stats-test.example";

    /**
     * Used in place of the release hosts when mIsDomestic is set and mIsDebug is not.
     */
    private static final String RELEASE_LOG_DOMESITC_HOST = "stats-cn.example";
    private static final String RELEASE_LOG_DOMESTIC_BACKUP_HOST = "stats-cn-backup.example";

    /**
     * Paths appended to whichever host is chosen. FILE_CLIENT_LOG serves the timer log upload, the
     * report upload and the override report URL; FILE_BACKUP_LOG is used only with the
     * LogConstants backup host.
     */
    private static final String FILE_INSTALL_LOG = "/log/lilith_install";
    private static final String FILE_CLIENT_LOG = "/log/client_log";
    private static final String FILE_EXTRAID_LOG = "/log/extra_id_log";
    private static final String FILE_BACKUP_LOG = "/log/sdk_client_log";

    /**
     * Code stored in the Response when a POST throws IOException; it is neither 200 nor 206, so
     * isSuccess and the callers' success checks treat it as a failure and leave the rows queued.
     */
    private static final int ERR_NETWORK = -2;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. Each timer uses it as both the first delay and the period, so
     * after the 500 ms immediate run the next automatic run comes 30 minutes later.
     */
    private static final long LOG_POST_INTERVAL = 30 * 60 * 1000L; // 30 minutes
    /**
     * Both timeouts are applied to every connection opened by the POST and GET helpers.
     */
    private static final int CONNECTION_TIMEOUT = 5000; // milliseconds
    private static final int READ_TIMEOUT = 10000;

    /**
     * Hooks for the host app. The three building methods return extra parameters that are merged
     * into install, log and report requests, and the two response methods report upload results.
     */
    public interface LogProcessListener {
        /**
         * Receives the install map built so far. The returned entries are copied over it, so they
         * replace device fields that have the same key.
         */
        Map<String, String> buildingInstallArgs(Map<String, String> map);

        Map<String, String> buildingLogItem(LogItem.Builder builder);

        Map<String, String> buildingLLHReportArgs();

        /**
         * Called only after the timer log upload, and only when the POST returned a non-null
         * Response.
         */
        void onResponse(int responseCode, String responseMsg, LogItem.Builder builder);

        void onInstallResponse(int responseCode, String responseMsg);
    }

    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile LogManager sInstance = null;

    /**
     * The first null check skips the lock on the common path. The second, inside the lock, stops
     * two racing threads from each building an instance.
     */
    public static LogManager getInstance() {
        if (sInstance == null) {
            synchronized (LogManager.class) {
                if (sInstance == null) {
                    sInstance = new LogManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * All null until onCreate and nulled again by onDestory. The log handler runs the log timer
     * task on demand, the report handler runs startReportTask and reportExtraId, and the third
     * handler runs the numbered report uploads.
     */
    private HandlerThread mLogHandlerThread;
    private Handler mLogHandler;
    private HandlerThread mReportHandlerThread;
    private Handler mReportHandler;
    private HandlerThread mLLHReportHandlerThread;
    private Handler mLLHReportHandler;

    /**
     * May be null. Every use checks it first, so without a listener requests are sent with only
     * the built-in fields.
     */
    private LogProcessListener mLogProcessListener;
    private LogSQLiteHelper mSQLiteHelper;
    private boolean mIsDebug = false;
    private boolean mIsDomestic = false;
    /**
     * Read only inside onCreate, so disableInstallReport works only when called before onCreate.
     */
    private boolean mDisableInstallReport = false;
    private String mChannelId;
    /**
     * When non-empty it replaces every host: log, retry and the numbered report URL.
     */
    private String overrideLogHost = null;

    /**
     * Both strings are equal, so mIsDebug does not change the numbered report URL unless
     * overrideLogHost is set.
     */
    private final static String DEBUG_LLH_REPORT_URL = "https://report.example/log/sdk_client_log";
    private final static String RELEASE_LLH_REPORT_URL = "https://report.example/log/sdk_client_log";

    /**
     * sLogLock stops the same LogTimerTask from running at once on the Timer thread and on the log
     * handler thread. sLLHReportLock does the same for the report timer task. sLLHDeleteLock wraps
     * the body of each startReportTask run.
     */
    final private static Lock sLogLock = new ReentrantLock();
    final private static Lock sLLHReportLock = new ReentrantLock();
    final private static Lock sLLHDeleteLock = new ReentrantLock();

    /**
     * Path segments appended to the numbered report URL by getLLHReportUrlByType. The numbers 3 to
     * 11 that select them must match the reportType passed to insertLLHReport.
     */
    private static String LLH_REPORT_ACTION_INIT = "init";
    private static String LLH_REPORT_ACTION_GET_VERSION = "get_version";
    private static String LLH_REPORT_ACTION_BEGIN_LOGIN = "begin_login";
    private static String LLH_REPORT_ACTION_END_LOGIN = "end_login";
    private static String LLH_REPORT_ACTION_DOWNLOAD = "download";
    private static String LLH_REPORT_ACTION_PRE_PAY = "pre_purchase";
    private static String LLH_REPORT_ACTION_FAIL = "purchase_fail";
    private static String LLH_REPORT_ACTION_PAY_SUCCESS = "purchase_success";
    private static String LLH_REPORT_ACTION_ERROR_LOG = "client_error";

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private LogManager() {
    }

    public void setDebug(boolean isDebug) {
        this.mIsDebug = isDebug;
    }

    public void setIsDomestic(boolean isDomestic) {
        this.mIsDomestic = isDomestic;
    }

    /**
     * No method sets the flag back, and onCreate reads it once, so it must be called before
     * onCreate to have any effect.
     */
    public void disableInstallReport() {
        this.mDisableInstallReport = true;
    }

    /**
     * Sent as channel_id with install and log uploads, and stored after a successful install
     * report so that a later channel change triggers a new one. Set it before onCreate, because
     * isReportNeeded reads it synchronously there.
     */
    public void setChannelId(String channelId) {
        this.mChannelId = channelId;
    }

    public void setOverrideLogHost(String hostName){
        this.overrideLogHost = hostName;
    }

    /**
     * Must run before any upload. The steps are: keep the Application, open the database, start
     * three background handler threads, chain the crash handler, post two delayed upload starts to
     * the main thread and, unless disabled, check for an install report.
     */
    public void onCreate(Application application) {
        Log.d(TAG, "start to init logmanager: onCreate");
        LogUtils.d(TAG, "process name = " + Utils.getRunningProcessName(application));
        ApplicationHolder.getInstance().set(application);
        // Database name and schema version 2 go to the helper. A change to the version number is
        // handled inside LogSQLiteHelper.
        mSQLiteHelper = new LogSQLiteHelper(application, "lilith_sdk_log_db", null,
                2);
        mLogHandlerThread = new HandlerThread("lilith_sdk_log_logger",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mLogHandlerThread.start();
        // getLooper is called after start, so the thread already has a looper when the Handler is
        // bound to it.
        mLogHandler = new Handler(mLogHandlerThread.getLooper());
        mReportHandlerThread = new HandlerThread("lilith_sdk_log_report",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mReportHandlerThread.start();
        mReportHandler = new Handler(mReportHandlerThread.getLooper());
        mLLHReportHandlerThread = new HandlerThread("lilith_sdk_log_llh_report", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mLLHReportHandlerThread.start();
        mLLHReportHandler = new Handler(mLLHReportHandlerThread.getLooper());

        // Keeps the previous default handler so that mExceptionHandler can forward to it after
        // recording the crash.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);

        // report immediately
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs 500 ms later on the main thread. A TimerTask can be scheduled only
                    // once, so a second onCreate makes schedule throw IllegalStateException, which
                    // this catch swallows.
                    postLogsImmediately();
                    // Later runs happen on mLogTimer's own thread rather than the handler thread.
                    // sLogLock inside the task keeps them from overlapping the immediate run.
                    mLogTimer.schedule(mLogTimerTask, LOG_POST_INTERVAL, LOG_POST_INTERVAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same pattern for the numbered reports, using the report timer and its own
                    // lock.
                    postLLHReportsImmediately();
                    mLLHReportTimer.schedule(mLLHReportTimerTask, LOG_POST_INTERVAL, LOG_POST_INTERVAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);

        // Checked at this point, so disableInstallReport has effect only when called before
        // onCreate.
        if (!mDisableInstallReport) {
            reportInstall(application);
        }
    }

    /**
     * Nulling the handlers makes postLogsImmediately, postLLHReportsImmediately, startReportTask
     * and startLLHReportTask return early. HandlerThread.quit discards messages that are still
     * waiting.
     */
    public void onDestory() {
        ApplicationHolder.getInstance().clear();
        mLogHandler = null;
        mLogHandlerThread.quit();
        mReportHandler = null;
        mReportHandlerThread.quit();
        mLLHReportHandler = null;
        mLLHReportHandlerThread.quit();
        LogUtils.postWriteTask();
    }

    /**
     * Runs the shared LogTimerTask object on the log handler thread. sLogLock makes it wait if the
     * Timer thread is already running it. Does nothing before onCreate.
     */
    public void postLogsImmediately() {
        if (mLogHandler == null) {
            return;
        }

        mLogHandler.post(new Runnable() {
            @Override
            public void run() {
                mLogTimerTask.run();
            }
        });
    }

    /**
     * Runs the shared LLHReportTimerTask on the third handler thread under sLLHReportLock. Does
     * nothing before onCreate.
     */
    public void postLLHReportsImmediately() {
        if (mLLHReportHandler == null) {
            return;
        }

        mLLHReportHandler.post(new Runnable() {
            @Override
            public void run() {
                mLLHReportTimerTask.run();
            }
        });
    }

    public void setLogProcessListener(LogProcessListener listener) {
        this.mLogProcessListener = listener;
    }

    /**
     * Builds an http URL from the LogConstants backup host and port plus FILE_BACKUP_LOG. Returns
     * null when the parts do not form a valid URL.
     */
    private final URL getBackupLogURL() {
        URL url = null;
        try {
            url = new URL("http", LogConstants.getBackupHost(), LogConstants.getBackupPort(), FILE_BACKUP_LOG);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Order of precedence: a non-empty override, then debug, then domestic, then release. For
     * example, debug=true with domestic=true gives DEBUG_LOG_HOST.
     */
    public final String getLogHost() {
        if (overrideLogHost != null && !overrideLogHost.isEmpty()){
            return overrideLogHost;
        }
        if(mIsDebug){
            return DEBUG_LOG_HOST;
        } else if (mIsDomestic) {
            return RELEASE_LOG_DOMESITC_HOST;
        } else {
            return RELEASE_LOG_HOST;
        }
    }

    /**
     * Same order as getLogHost, but gives the backup host. With an override or in debug mode it
     * equals getLogHost, so the retry code in the HTTP helpers then keeps the same host.
     */
    public final String getLogRetryHost() {
        if (overrideLogHost != null && !overrideLogHost.isEmpty()){
            return overrideLogHost;
        }
        if(mIsDebug){
            return DEBUG_LOG_HOST;
        } else if (mIsDomestic) {
            return RELEASE_LOG_DOMESTIC_BACKUP_HOST;
        } else {
            return RELEASE_LOG_BACKUP_HOST;
        }
    }

    private URL getLLHReportUrlByType(int type) {
        URL reportURL = null;
        URL reportURLWithQuiry = null;

        try {
            if(mIsDebug){
                reportURL = new URL(DEBUG_LLH_REPORT_URL);
            }else {
                reportURL = new URL(RELEASE_LLH_REPORT_URL);
            }

            if (overrideLogHost != null && !overrideLogHost.isEmpty()){
                reportURL = new URL("http://" + overrideLogHost + FILE_CLIENT_LOG);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Types 3 through 11 map to init, get_version, begin_login, end_login, download,
        // pre_purchase, purchase_fail, client_error and purchase_success. Note that 10 is
        // client_error and 11 is purchase_success. Any other type gets the base URL.
        switch (type) {
            case 3:
                try {
                    reportURLWithQuiry = new URL(reportURL + "/" + LLH_REPORT_ACTION_INIT);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    reportURLWithQuiry = reportURL;
                }
                break;
            case 4:
                try {
                    reportURLWithQuiry = new URL(reportURL + "/" + LLH_REPORT_ACTION_GET_VERSION);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    reportURLWithQuiry = reportURL;
                }
                break;
            case 5:
                try {
                    reportURLWithQuiry = new URL(reportURL + "/" + LLH_REPORT_ACTION_BEGIN_LOGIN);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    reportURLWithQuiry = reportURL;
                }
                break;
            case 6:
                try {
                    reportURLWithQuiry = new URL(reportURL + "/" + LLH_REPORT_ACTION_END_LOGIN);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    reportURLWithQuiry = reportURL;
                }
                break;
            case 7:
                try {
                    reportURLWithQuiry = new URL(reportURL + "/" + LLH_REPORT_ACTION_DOWNLOAD);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    reportURLWithQuiry = reportURL;
                }
                break;
            case 8:
                try {
                    reportURLWithQuiry = new URL(reportURL + "/" + LLH_REPORT_ACTION_PRE_PAY);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    reportURLWithQuiry = reportURL;
                }
                break;
            case 9:
                try {
                    reportURLWithQuiry = new URL(reportURL + "/" + LLH_REPORT_ACTION_FAIL);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    reportURLWithQuiry = reportURL;
                }
                break;
            case 10:
                try {
                    reportURLWithQuiry = new URL(reportURL + "/" + LLH_REPORT_ACTION_ERROR_LOG);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    reportURLWithQuiry = reportURL;
                }
                break;
            case 11:
                try {
                    reportURLWithQuiry = new URL(reportURL + "/" + LLH_REPORT_ACTION_PAY_SUCCESS);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    reportURLWithQuiry = reportURL;
                }
                break;
            default:
                reportURLWithQuiry = reportURL;
                break;
        }
        return reportURLWithQuiry;
    }

    /**
     * Records the crash through LogUtils.crash, using id 0 and an empty name when no thread is
     * given. It then passes the same arguments to the handler that was installed before onCreate,
     * so that handling still runs.
     */
    final private Thread.UncaughtExceptionHandler mExceptionHandler = new Thread.
            UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            long threadId = 0;
            String threadName = "";
            if (thread != null) {
                threadId = thread.getId();
                threadName = thread.getName();
            }
            LogUtils.crash(threadId, threadName, ex);

            if (mDefaultUncaughtExceptionHandler != null) {
                mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        }
    };
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    /**
     * Each java.util.Timer owns one background thread, and its task runs there rather than on the
     * handler threads.
     */
    final private Timer mLogTimer = new Timer();
    final private Timer mLLHReportTimer = new Timer();

    /**
     * 15 is the batch limit for the log task. The report task only checks that it is above zero.
     */
    final private LogTimerTask mLogTimerTask = new LogTimerTask(15);
    final private LLHReportTimerTask mLLHReportTimerTask = new LLHReportTimerTask(15);

    /**
     * Each run picks up to mCount rows, crashes first with logs filling the rest, and builds one
     * JSON body through LogItem.Builder. It POSTs the body gzipped to the log host and deletes
     * those rows only on 200 or 206. Rows that fail stay in the database for the next run.
     */
    private final class LogTimerTask extends TimerTask {
        private int mCount;

        LogTimerTask(int count) {
            mCount = count;
        }

        @Override
        public void run() {
            sLogLock.lock();

            try {
                LogUtils.d(TAG, "Timer log task starting...");
                int count = mCount;
                if (count <= 0) {
                    return;
                }
                if (mSQLiteHelper == null) {
                    return;
                }
                List<LogItem> list = new ArrayList<LogItem>();
                // Crashes are queried first so that they take the batch slots before ordinary
                // logs.
                List<LogItem> cList = mSQLiteHelper.queryCrashes(count);
                if (cList != null && !cList.isEmpty()) {
                    list.addAll(cList);
                }
                // Slots left for logs. For example, with count 15 and 4 crashes, lc is 11 and up
                // to 11 logs are added; with 15 or more crashes no logs are queried.
                int lc = count - list.size();
                if (lc > 0) {
                    List<LogItem> lList = mSQLiteHelper.queryLogs(lc);
                    if (lList != null && !lList.isEmpty()) {
                        list.addAll(lList);
                    }
                }
                // Returning here also skips startReportTask. The finally block still releases
                // sLogLock.
                if (list.isEmpty()) {
                    return;
                }
                LogItem.Builder builder = new LogItem.Builder(ApplicationHolder
                        .getInstance().get()).appendAll(list);
                // The body includes the listener's log arguments plus channel_id, taken from
                // getExtraLogArguments.
                String jsonString = builder.buildString(getExtraLogArguments(builder));
                LogUtils.d(TAG, "Begin sending log items, count = " + list.size());
                URL url = null;
                try {
                    url = new URL("http://" + getLogHost() + FILE_CLIENT_LOG);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (url == null) {
                    return;
                }

                // retryCount 3 allows up to four attempts in total. A network exception returns at
                // once with ERR_NETWORK, and a missing network gives null.
                LogManager.Response response = postHttpRequestSync(url, jsonString,
                        null, true, 3);
                callbackResponse(response, builder);

                // A null response covers no network and failed retries. Either way the rows are
                // kept.
                boolean success = (response != null && (response.getResponseCode() == HttpURLConnection.HTTP_OK ||
                        response.getResponseCode() == HttpURLConnection.HTTP_PARTIAL));
                if (success) {
                    mSQLiteHelper.deleteByIds(builder.getIds());
                    LogUtils.d(TAG, "Finish sending log items...");
                } else {
                    LogUtils.d(TAG, "Failed sending log items, response code = " +
                            (response == null ? "" : response.getResponseCode()));
                }
                // Runs after every non-empty batch, whether it succeeded or not. It queues an
                // upload of up to 10 event reports on the report handler.
                startReportTask(10, false);
            } finally {
                sLogLock.unlock();
            }
        }
    }

    /**
     * Sends nothing itself. Each run queues one startLLHReportTask per type on the third handler,
     * and each of those sends up to 10 stored rows of its type. The lock covers only the queuing,
     * not the sending that follows.
     */
    private final class LLHReportTimerTask extends TimerTask {
        private int mCount;

        LLHReportTimerTask(int count) {
            mCount = count;
        }

        @Override
        public void run() {
            sLLHReportLock.lock();

            try {
                LogUtils.d(TAG, "Timer log task starting...");
                int count = mCount;
                if (count <= 0) {
                    return;
                }
                if (mSQLiteHelper == null) {
                    return;
                }
                startLLHReportTask(3);
                startLLHReportTask(4);
                startLLHReportTask(5);
                startLLHReportTask(6);
                startLLHReportTask(7);
                startLLHReportTask(8);
                startLLHReportTask(9);
                startLLHReportTask(11);
                startLLHReportTask(10);

            } finally {
                sLLHReportLock.unlock();
            }
        }
    }


    /**
     * Always returns a new non-null map. channel_id is put after the listener's entries, so it
     * replaces any channel_id the listener returned.
     */
    private Map<String, String> getExtraInstallArguments(Map<String, String> installParams) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (mLogProcessListener != null) {
            Map<String, String> params = mLogProcessListener.buildingInstallArgs(installParams);
            if (params != null) {
                paramsMap.putAll(params);
            }
        }
        if (!TextUtils.isEmpty(mChannelId)) {
            paramsMap.put("channel_id", mChannelId);
        }
        return paramsMap;
    }

    /**
     * Same merge as getExtraInstallArguments, but the listener gets the LogItem.Builder of the
     * batch being sent.
     */
    private Map<String, String> getExtraLogArguments(LogItem.Builder builder) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (mLogProcessListener != null) {
            Map<String, String> params = mLogProcessListener.buildingLogItem(builder);
            if (params != null) {
                paramsMap.putAll(params);
            }
        }
        if (!TextUtils.isEmpty(mChannelId)) {
            paramsMap.put("channel_id", mChannelId);
        }
        return paramsMap;
    }

    /**
     * Unlike the other two merges, this one adds no channel_id. Callers copy only selected keys
     * from it.
     */
    private Map<String, String> getExtraLLHReportArguments() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (mLogProcessListener != null) {
            Map<String, String> params = mLogProcessListener.buildingLLHReportArgs();
            if (params != null) {
                paramsMap.putAll(params);
            }
        }
        return paramsMap;
    }

    /**
     * Holds the last result of isReportNeeded.
     */
    private boolean isInstallReportNeeded = false;

    /**
     * Returns true when no version code is stored or it differs from the current one. When the
     * stored channel is empty, it returns true only if a current channel is set. Otherwise it
     * returns true when the channels differ. For example, stored "A" with current "B" gives true,
     * and stored "A" with current null also gives true, because equals(null) is false.
     */
    private boolean isReportNeeded(Context context) {
        if (context == null) {
            isInstallReportNeeded = false;
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(String.format(Locale.US,
                "%s.lilith.logger.install", context.getPackageName()), Context.MODE_PRIVATE);
        if (!prefs.contains("lilith_logger_version_code") ||
                prefs.getInt("lilith_logger_version_code", 0) != Info.getVersionCode(context)) {
            isInstallReportNeeded = true;
            return true;
        }
        String channelId = prefs.getString("lilith_logger_channel_id", null);
        String currentChannelId = mChannelId;
        if (TextUtils.isEmpty(channelId)) {
            if (TextUtils.isEmpty(currentChannelId)) {
                isInstallReportNeeded = false;
                return false;
            }
            isInstallReportNeeded = true;
            return true;
        }
        isInstallReportNeeded = channelId.equals(currentChannelId) ? false : true;
        return isInstallReportNeeded;
    }

    /**
     * Called only after a successful install response, so a failed report is tried again on the
     * next onCreate. An empty mChannelId leaves any previously stored channel in place. commit
     * writes synchronously, which is fine because this runs on the install thread.
     */
    private void writeInstallRecord(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(String.format(Locale.US,
                "%s.lilith.logger.install", context.getPackageName()), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lilith_logger_version_code", Info.getVersionCode(context));
        String currentChannelId = mChannelId;
        if (!TextUtils.isEmpty(currentChannelId)) {
            editor.putString("lilith_logger_channel_id", currentChannelId);
        }
        editor.commit();
    }

    /**
     * Skips null or empty keys and values, so a missing device field shows up as an absent key
     * rather than an empty string. The fallback in reportInstall relies on this through
     * containsKey.
     */
    private void putInfoToMap(Map<String, String> map, String key, String value) {
        if (map == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        map.put(key, value);
    }

    /**
     * The check runs synchronously on the caller's thread. The request runs on a new plain Thread:
     * it collects device fields, merges the listener's extras over them and sends them as an
     * encoded GET query to https on the log host plus FILE_INSTALL_LOG, with 2 retries.
     */
    private void reportInstall(final Context context) {
        if (!isReportNeeded(context)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                putInfoToMap(map, "device_brand", Info.getDeviceBrand());
                putInfoToMap(map, "device_carrier", Info.getDeviceCarrier(context));
                putInfoToMap(map, "device_model", Info.getDeviceModel());
                putInfoToMap(map, "device_type", Info.getDeviceType(context));
                putInfoToMap(map, "language", Info.getLocalLanguage(context));
                putInfoToMap(map, "os_name", "android");
                putInfoToMap(map, "os_version", Info.getOSVersion());
                putInfoToMap(map, "app_version", Info.getVersionName(context));
                String packageName = context == null ? "" : context.getPackageName();
                putInfoToMap(map, "package_name", packageName);
                // Seconds since the epoch, truncated to an int.
                putInfoToMap(map, "event_time", "" + (int) (System.currentTimeMillis() / 1000));
                putInfoToMap(map, "android_id", Info.getAndroidId(context));
                putInfoToMap(map, "google_aid", Info.getGoogleAdId(context));
                putInfoToMap(map, "mac_address", Info.getMacAddress(context));
                putInfoToMap(map, "imei", Info.getDeviceId(context));
                putInfoToMap(map, "serial_number", Info.getSerialNumber(context));
                putInfoToMap(map, "imsi", Info.getIMSI(context));
                // The listener receives the map itself, and putAll copies its result back over the
                // map, so listener values win for shared keys.
                Map<String, String> params = getExtraInstallArguments(map);
                if (params != null) {
                    map.putAll(params);
                }
                URL url = null;
                try {
                    url = new URL("https://" + getLogHost() + FILE_INSTALL_LOG);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (url == null) {
                    return;
                }

                // fall back to google_aid_new when google_aid is missing
                if (!map.containsKey("google_aid")) {
                    LogUtils.re(TAG, "google_aid is null");
                    if (map.containsKey("google_aid_new")) {
                        String google_aid = map.remove("google_aid_new");
                        putInfoToMap(map, "google_aid", google_aid);
                    } else {
                        LogUtils.re(TAG, "google_aid_new is null");
                    }
                }
                Response response = getHttpRequestSync(url, map, null, 2);
                callbackInstallResponse(response);
                // Only 200 or 206 counts as success. A null response or a failure leaves no
                // record, so the report repeats on the next launch.
                if (response != null && response.isSuccess()) {
                    writeInstallRecord(context);
                }
            }
        }.start();

    }

    /**
     * Returns false only when the stored id is non-empty and equals the current Android id. In
     * every other case it stores the current id and returns true. The store happens before the
     * upload, so a failed upload is not retried for the same id. context must be non-null.
     */
    private boolean hasReportExtraId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(String.format(Locale.US,
                "%s.lilith.logger.extra", context.getPackageName()), Context.MODE_PRIVATE);

        if (prefs.contains("llh_android_id") &&
                !TextUtils.isEmpty(prefs.getString("llh_android_id", ""))) {
            String pref_android_id = prefs.getString("llh_android_id", "");
            if (pref_android_id.equals(Info.getAndroidId(context))) {
                return false;
            }
            prefs.edit().putString("llh_android_id", Info.getAndroidId(context)).commit();
            return true;
        }
        prefs.edit().putString("llh_android_id", Info.getAndroidId(context)).commit();
        return true;
    }

    /**
     * Requires onCreate to have run, because both the Application from ApplicationHolder and
     * mReportHandler are used without a null check. Device fields are gathered later on the report
     * handler thread. Only game_id and sdk_version are taken from the listener's install
     * arguments.
     */
    public void reportExtraId(final String adid) {
        Context context = ApplicationHolder.getInstance().get();
        if (!hasReportExtraId(context)) {
            return;
        }
        final Map<String, String> info = new HashMap<String, String>();
        info.put("adid", adid);
        info.put("source", "ad_install_extra_info");
        synchronized (this) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    URL logURL = null;
                    try {
                        logURL = new URL("https://" + getLogHost() + FILE_EXTRAID_LOG);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    if (logURL == null) {
                        return;
                    }
                    putInfoToMap(info, "device_brand", Info.getDeviceBrand());
                    putInfoToMap(info, "device_carrier", Info.getDeviceCarrier(context));
                    putInfoToMap(info, "device_model", Info.getDeviceModel());
                    putInfoToMap(info, "device_type", Info.getDeviceType(context));
                    putInfoToMap(info, "language", Info.getLocalLanguage(context));
                    putInfoToMap(info, "os_name", "android");
                    putInfoToMap(info, "os_version", Info.getOSVersion());
                    putInfoToMap(info, "app_version", Info.getVersionName(context) + "");
                    putInfoToMap(info, "package_name", context == null ?
                            null : context.getPackageName());
                    putInfoToMap(info, "event_time", Utils.getUTCTimeStr());
                    putInfoToMap(info, "android_id", Info.getAndroidId(context));
                    putInfoToMap(info, "google_aid", Info.getGoogleAdId(context));
                    putInfoToMap(info, "mac_address", Info.getMacAddress(context));
                    putInfoToMap(info, "imei", Info.getDeviceId(context));
                    putInfoToMap(info, "imsi", Info.getIMSI(context));
                    // Unlike reportInstall, this copies only these two listener keys into the
                    // request. The rest of the returned map is ignored.
                    Map<String, String> map = getExtraInstallArguments(info);
                    if (map.containsKey("game_id")) {
                        putInfoToMap(info, "game_id", map.get("game_id"));
                    }
                    if (map.containsKey("sdk_version")) {
                        putInfoToMap(info, "sdk_version", map.get("sdk_version"));
                    }
                    // Two retries. The result is only logged; a failure is not queued for another
                    // attempt.
                    Response response = getHttpRequestSync(logURL, info, null, 2);
                    if (response != null && response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "report extra id successful");
                    }
                }
            };
            mReportHandler.post(task);
        }
    }


    /**
     * Each report method follows the same path: build a JSON object with source, store it through
     * insertLLHReport under its type number, then start an upload for that type. If the insert
     * fails, nothing is queued.
     */
    public void reportInit() {
        JSONObject extra = new JSONObject();
        try {
            extra.put("source", "init");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (insertLLHReport(extra, 3)) {
            startLLHReportTask(3);
        }
    }

    public void reportGetVersion() {
        JSONObject extra = new JSONObject();
        try {
            extra.put("source", "get_version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (insertLLHReport(extra, 4)) {
            startLLHReportTask(4);
        }
    }

    public void reportBeginLogin(int login_type, String login_id) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("source", "begin_login");
            extra.put("login_type", login_type);
            // A null login_id is sent as an empty string, so the key is always present.
            extra.put("login_id", login_id == null ? "" : login_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (insertLLHReport(extra, 5)) {
            startLLHReportTask(5);
        }
    }

    public void reportEndLogin(int login_type, String login_id, boolean isFirsrtLogin) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("source", "end_login");
            extra.put("login_type", login_type);
            extra.put("login_id", login_id == null ? "" : login_id);
            extra.put("first_login", isFirsrtLogin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (insertLLHReport(extra, 6)) {
            startLLHReportTask(6);
        }
    }

    public void reportDownload(String file_name,
                               int file_size,
                               String start_time,
                               String end_time,
                               boolean result) {
        Log.d(TAG, "start to reportDownload");
        JSONObject extra = new JSONObject();
        try {
            extra.put("source", "download");
            extra.put("file_name", file_name == null ? "" : file_name);
            extra.put("file_size", file_size);
            extra.put("start_time", start_time == null ? "" : start_time);
            // end_time is added only when result is true. Failed downloads carry only start_time.
            if (result) {
                extra.put("end_time", end_time == null ? "" : end_time);
            }
            extra.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, extra.toString());
        if (insertLLHReport(extra, 7)) {
            Log.d(TAG, "insert reportDownload success");
            startLLHReportTask(7);
        } else {
            Log.d(TAG, "insert reportDownload failed");
        }
    }

    public void reportPrePay() {
        JSONObject extra = new JSONObject();
        try {
            extra.put("source", LLH_REPORT_ACTION_PRE_PAY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (insertLLHReport(extra, 8)) {
            startLLHReportTask(8);
        }
    }

    public void reportPaySuccess(){
        JSONObject extra = new JSONObject();
        try {
            extra.put("source", LLH_REPORT_ACTION_PAY_SUCCESS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (insertLLHReport(extra, 11)) {
            startLLHReportTask(11);
        }
    }

    public void reportPayFailed() {
        JSONObject extra = new JSONObject();
        try {
            extra.put("source", LLH_REPORT_ACTION_FAIL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (insertLLHReport(extra, 9)) {
            startLLHReportTask(9);
        }
    }

    /**
     * Null or empty messages are dropped before anything is stored.
     */
    public void reportErrorLog(String errorMsg) {
        if (errorMsg == null || errorMsg.isEmpty()) {
            return;
        }

        JSONObject extra = new JSONObject();
        try {
            extra.put("source", LLH_REPORT_ACTION_ERROR_LOG);
            extra.put("content", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (insertLLHReport(extra, 10)) {
            startLLHReportTask(10);
        }
    }

    /**
     * Adds device fields to the caller's extra object in place and copies game_id, sdk_version and
     * open_id from the listener's report arguments. It then stores the JSON text with the current
     * time and reportType. Any exception, including an insert exception, returns false. Returns
     * false before onCreate.
     */
    public boolean insertLLHReport(JSONObject extra, int reportType) {
        if (mSQLiteHelper == null) {
            Log.d(TAG, "going to insertLLHReport but SQLiteHelper is null");
            return false;
        }

        Context context = ApplicationHolder.getInstance().get();
        boolean insertResult = true;
        try {
            extra.put("device_brand", Info.getDeviceBrand());
            extra.put("device_carrier", Info.getDeviceCarrier(context));
            extra.put("device_model", Info.getDeviceModel());
            extra.put("device_type", Info.getDeviceType(context));

            extra.put("lang", Info.getLocalLanguage(context));
            extra.put("os_type", "android");
            extra.put("os_version", Info.getOSVersion());
            extra.put("app_version", Info.getVersionName(context) + "");

            // org.json removes a key when put is given null, so package_name is simply absent when
            // there is no Application.
            String packageName = context == null ? null : context.getPackageName();
            extra.put("package_name", packageName);
            extra.put("event_time", Utils.getUTCTimeStr());

            String android_id = Info.getAndroidId(context);
            if (android_id == null) {
                android_id = "";
            }
            extra.put("android_id", android_id);

            String google_aid = Info.getGoogleAdId(context);
            if (google_aid == null) {
                google_aid = "";
            }

            extra.put("google_aid", google_aid);
            extra.put("mac_address", Info.getMacAddress(context));

            String imei = Info.getDeviceId(context);
            if (imei == null) {
                imei = "";
            }
            extra.put("imei", imei);

            String imsi = Info.getIMSI(context);
            if (imsi == null) {
                imsi = "";
            }
            extra.put("imsi", imsi);
            // This is the app's version name. A listener sdk_version below replaces it.
            extra.put("sdk_version", Info.getVersionName(context));

            String cpu = Info.getCPUModel();
            if (cpu == null) {
                cpu = "";
            }
            extra.put("cpu", cpu);

            Map<String, String> map = getExtraLLHReportArguments();

            Log.d(TAG, "insertLLHReport and getExtraLLHReportArguments.  others:" + map);

            if (map.containsKey("game_id")) {
                extra.put("game_id", map.get("game_id"));
            }
            if (map.containsKey("sdk_version")) {
                extra.put("sdk_version", map.get("sdk_version"));
            }

            if (map.containsKey("open_id")) {
                extra.put("open_id", map.get("open_id"));
            }

            insertResult = mSQLiteHelper.insert(System.currentTimeMillis(), extra.toString(), reportType, true);

        } catch (Exception e) {
            e.printStackTrace();
            insertResult = false;
        }
        return insertResult;
    }

    /**
     * The URL is computed on the caller's thread. The posted runnable sends up to 10 stored rows
     * of the type, one request each. Type 10 goes as a form-encoded POST without gzip; the others
     * go as a GET whose query is the row's fields. Each row is deleted on its own after HTTP 200.
     */
    private void startLLHReportTask(final int type) {
        if (mLLHReportHandler == null) {
            Log.d(TAG, "reportHandler is null and type =  " + type);
            return;
        }
        final URL finalReportUrl = getLLHReportUrlByType(type);
        if (finalReportUrl == null) {
            Log.d(TAG, "reportURl is null");
            return;
        }
        Log.d(TAG, "report url = " + finalReportUrl);

        mLLHReportHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSQLiteHelper == null) {
                    Log.d(TAG, "SQLiteHelper is null");
                    return;
                }
                // Each call sends at most 10 rows of this type. More rows wait for the next call
                // or timer run.
                List<Map<String, String>> itemList = mSQLiteHelper.queryLLHReportByType(type, 10);

                if (itemList == null || itemList.isEmpty())
                    return;

                LogUtils.d(TAG, "Begin sending report items, count = " + itemList.size());
                for (int i = 0; i < itemList.size(); i++) {
                    Map<String, String> report = itemList.get(i);
                    Log.d(TAG, "send report to server and the report =" + report);

                    String id = report.get("seq_id");
                    Response response = null;

                    // Error-log rows can hold long text, so they are sent in a POST body instead
                    // of the query string used for the other types.
                    if (type == 10) {
                        // if it's for error log, then post only
                        String jsonString = buildRequestParams(report);
                        response = postHttpRequestSync(finalReportUrl, jsonString,
                                null, false, 3);
                    } else {
                        if (type == 3)
                            Log.d(TAG, "going to report init");
                        response = getHttpRequestSync(finalReportUrl, report, null, 3);
                    }

                    // Only 200 counts here. A 206 response leaves the row to be sent again.
                    boolean success = (response != null && (response.getResponseCode() == HttpURLConnection.HTTP_OK));
                    if (success) {
                        Log.d(TAG, "report log success");
                        Set<Long> idsSet = new HashSet<Long>();
                        // seq_id must be a decimal number. A missing or non-numeric value throws
                        // and ends the rest of this runnable's batch.
                        idsSet.add(Long.parseLong(id));
                        if (mSQLiteHelper.deleteByIds(idsSet)) {
                            Log.d(TAG, "deleteID success and id = " + id);
                        } else {
                            Log.d(TAG, "deleteID fail and id = " + id);
                        }
                    } else if (response != null) {
                        Log.d(TAG, "report result:" + response.getResponseMsg());
                    }
                }
            }
        });
    }

    /**
     * Queries count event reports, newest first when bDesc is set, sends them as one JSON object
     * through reportToServer and deletes them together on success. Does nothing before onCreate or
     * after onDestory.
     */
    private void startReportTask(final int count, final boolean bDesc) {
        if (mReportHandler == null) {
            return;
        }
        mReportHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSQLiteHelper == null) {
                    return;
                }

                sLLHDeleteLock.lock();

                List<LogItem> reportList = null;
                if (bDesc) {
                    reportList = mSQLiteHelper.queryReportsDesc(count);
                } else {
                    reportList = mSQLiteHelper.queryReports(count);
                }

                if (reportList != null && !reportList.isEmpty()) {
                    LogUtils.d(TAG, "Begin sending report items, count = " + reportList.size());
                    LogItem.Builder builder = new LogItem.Builder(ApplicationHolder.getInstance()
                            .get()).appendAll(reportList);
                    // The body carries the same listener arguments and channel_id as the timer log
                    // upload.
                    JSONObject jsonObject = builder.buildObject(getExtraLogArguments(builder));
                    URL logURL = null;
                    try {
                        logURL = new URL("http://" + getLogHost() + FILE_CLIENT_LOG);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    if (logURL == null) {
                        return;
                    }
                    if (reportToServer(logURL, jsonObject, reportList)) {
                        mSQLiteHelper.deleteByIds(builder.getIds());
                    }
                }

                sLLHDeleteLock.unlock();
            }
        });
    }

    /**
     * Adds sender=cp to the object and POSTs it gzipped through HttpUtil with a retry count of 3.
     * Returns true only when the HttpUtil response reports success. A null URL, a null response or
     * a JSON error returns false.
     */
    private boolean reportToServer(URL url, JSONObject jsonObject, List<LogItem> items) {
        if (jsonObject == null) {
            return false;
        }
        HttpUtil.Response response;
        try {
            jsonObject.put("sender", "cp");
            if (url == null) {
                return false;
            }
            response = HttpUtil.postHttpRequestSync(url, jsonObject.toString(),
                    null, true, 3);
            if (response != null) {
                if (response.isSuccess()) {
                    LogUtils.d(TAG, "Finish sending report items...");
                    return true;
                } else {
                    LogUtils.d(TAG, "Failed sending report items, response code = " +
                            (response == null ? "" : response.getResponseCode()));
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds an event with type, net_type and up to five entries info1 to info5 from infoList,
     * then stores it. With immediately set, it sends the newest one. Otherwise it sends the newest
     * 10 once queryCountByType(2) reaches 10. Empty eventType, or a call before onCreate, does
     * nothing.
     */
    public void report(String eventType, List<String> infoList, boolean immediately) {
        if (TextUtils.isEmpty(eventType) || mSQLiteHelper == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("type", eventType);
            Application context = ApplicationHolder.getInstance().get();
            if (context != null) {
                object.put("net_type", Info.getNetworkType(context));
            }
            if (infoList != null && !infoList.isEmpty()) {
                int size = infoList.size();
                int i = 0;
                // ++i builds the key after incrementing, while get(i - 1) reads the element before
                // it. For a list of 7, info1 to info5 take elements 0 to 4 and the last two are
                // dropped.
                while (i < 5 && size > i) {
                    object.put(String.format(Locale.US, "info%d", ++i),
                            infoList.get(i - 1));
                }
            }
            boolean result = mSQLiteHelper.insertReport(System.currentTimeMillis(),
                    object.toString());
            if (result) {
                if (immediately) {
                    startReportTask(1, true);
                } else {
                    long count = mSQLiteHelper.queryCountByType(2);
                    if (count >= 10) {
                        startReportTask(10, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Before storing the text as a log row, it also stores it as a type-10 error report and starts
     * that upload at once, so each call produces two stored rows.
     */
    public boolean insertLog(long time, String log) {
        if (mSQLiteHelper != null) {
            reportErrorLog(log);
            return mSQLiteHelper.insertLog(time, log);
        }

        return false;
    }

    /**
     * Stores a crash row, which the next log timer run sends ahead of ordinary logs. Returns false
     * before onCreate.
     */
    public boolean insertCrash(long time, String crash) {
        if (mSQLiteHelper != null) {
            return mSQLiteHelper.insertCrash(time, crash);
        }

        return false;
    }

    public boolean insertReport(long time, String report) {
        if (mSQLiteHelper != null) {
            return mSQLiteHelper.insertReport(time, report);
        }

        return false;
    }

    /**
     * The query wrappers return null rather than an empty list before onCreate, so callers must
     * check for null.
     */
    public List<LogItem> queryLogsOrCrashes(int count) {
        if (mSQLiteHelper != null) {
            return mSQLiteHelper.queryLogsOrCrashes(count);
        }

        return null;
    }

    public List<LogItem> queryLogs(int count) {
        if (mSQLiteHelper != null) {
            return mSQLiteHelper.queryLogs(count);
        }

        return null;
    }

    public List<LogItem> queryCrashes(int count) {
        if (mSQLiteHelper != null) {
            return mSQLiteHelper.queryCrashes(count);
        }

        return null;
    }

    public List<LogItem> queryReports(int count) {
        if (mSQLiteHelper != null) {
            return mSQLiteHelper.queryReports(count);
        }

        return null;
    }

    public List<LogItem> queryReportsDesc(int count) {
        if (mSQLiteHelper != null) {
            return mSQLiteHelper.queryReportsDesc(count);
        }

        return null;
    }

    /**
     * Result of one HTTP exchange. responseMsg holds the body on 200 or 206, and exception holds
     * the IOException when the code is ERR_NETWORK.
     */
    private static final class Response {
        private int responseCode;
        private String responseMsg;
        private Bundle extra;
        private Exception exception;

        public Response(int responseCode, String responseMsg, Bundle extra, Exception exception) {
            this.responseCode = responseCode;
            this.responseMsg = responseMsg;
            this.extra = extra;
            this.exception = exception;
        }

        /**
         * 206 counts as success along with 200, matching the success test in the timer log upload.
         */
        public boolean isSuccess() {
            return responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_PARTIAL;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public String getResponseMsg() {
            return responseMsg;
        }

        public void setResponseMsg(String responseMsg) {
            this.responseMsg = responseMsg;
        }

        public Bundle getExtra() {
            return extra;
        }

        public void setExtra(Bundle extra) {
            this.extra = extra;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

    }

    /**
     * The OutputStreamWriter uses the platform default charset. Closing the writer also closes the
     * connection's output stream, which ends the request body. Empty content writes nothing and
     * leaves the stream open.
     */
    private void writeStringToStream(String content, OutputStream outputStream) {
        if (TextUtils.isEmpty(content) || outputStream == null) {
            return;
        }
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        try {
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                LogUtils.w(TAG, "warning:", e);
            }
        }
    }

    /**
     * Closing the writer closes the GZIPOutputStream, which writes the gzip trailer. Without the
     * close the server would get a truncated stream. If the GZIPOutputStream constructor throws,
     * writer stays null and nothing is written.
     */
    private void writeStringToStreamWithGzip(String content,
                                             OutputStream outputStream) {
        if (TextUtils.isEmpty(content) || outputStream == null) {
            return;
        }
        BufferedWriter writer = null;
        try {
            OutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
            writer = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LogUtils.w(TAG, "warning:", e);
                }
            }
        }
    }

    /**
     * Joins lines without separators, so a body of "a\nb" becomes "ab". Returns null on a read
     * error, and also for a null stream.
     */
    private String handleInputStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        try {
            String line = reader.readLine();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                LogUtils.w(TAG, "warning:", e);
            }
        }
        return builder.toString();
    }

    /**
     * Runs on whichever thread sent the request, here the Timer thread or the log handler thread,
     * so the listener must not assume the main thread.
     */
    private void callbackResponse(Response response, LogItem.Builder builder) {
        if (response == null) {
            return;
        }
        if (mLogProcessListener != null) {
            mLogProcessListener.onResponse(response.getResponseCode(), response.getResponseMsg(),
                    builder);
        }
    }

    private void callbackInstallResponse(Response response) {
        if (response == null || mLogProcessListener == null) {
            return;
        }
        mLogProcessListener.onInstallResponse(response.getResponseCode(), response.getResponseMsg());
    }

    /**
     * Uses no quotes around values and UTF-8 URL encoding. This is the form used for GET queries
     * and for the error-log POST body.
     */
    public static String buildRequestParams(Map<String, String> value) {
        return buildRequestParams(value, false, true);
    }

    /**
     * build query parameters from a map object
     *
     * @param value     the key-value pairs
     * @param wrapValue false --- the return results will be like a=aa&b=bb
     *                  true --- the return results will be like a="aa"&b="bb"
     * @param encode    whether keys and values are URL-encoded as UTF-8
     * @return the query string, or null if value is null
     */
    public static String buildRequestParams(Map<String, String> value, boolean wrapValue, boolean encode) {
        // Null keys are skipped, and a key whose value is null is written without "=". For
        // example, {a:"x y", b:null} encoded becomes "a=x+y&b", because URLEncoder turns a space
        // into "+". Pair order follows the map's iteration order, which for a HashMap is not
        // fixed.
        StringBuilder formBody = null;
        if (value == null) {
            return null;
        }
        Set<String> keys = value.keySet();

        //then we should encode the key-value pair which follow the key-value format (key=value)
        Iterator<String> iterator = null;
        if (keys != null) {
            iterator = keys.iterator();
        } else {
            return null;
        }
        String key = null;
        String valueString = null;
        boolean isFirst = true;
        formBody = new StringBuilder();
        while (iterator.hasNext()) {
            key = iterator.next();
            if (key != null) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    formBody.append("&");
                }
                try {
                    if (encode) {
                        formBody.append(URLEncoder.encode(key, "UTF-8"));
                    } else {
                        formBody.append(key);
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                valueString = value.get(key);
                if (valueString != null) {
                    formBody.append("=");
                    if (wrapValue) {
                        formBody.append("\"");
                    }
                    try {
                        if (encode) {
                            formBody.append(URLEncoder.encode(valueString, "UTF-8"));
                        } else {
                            formBody.append(valueString);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (wrapValue) {
                        formBody.append("\"");
                    }
                }
            }
        }
        return formBody.toString();
    }

    /**
     * Returns null for a null URL, a negative retry count or missing network info. It returns a
     * Response with the body on 200 or 206, and an ERR_NETWORK Response with no retry on
     * IOException. On any other status it retries with retryCount - 1, alternating hosts.
     */
    private Response postHttpRequestSync(URL url, String content, Bundle extra, boolean gzip,
                                         int retryCount) {
        if (url == null || retryCount < 0) {
            return null;
        }
        if (Info.getNetworkInfo(ApplicationHolder.getInstance().get()) == null) {
            return null;
        }
        long time = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "");
            conn.setUseCaches(false);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            OutputStream outputStream = conn.getOutputStream();
            if (gzip) {
                writeStringToStreamWithGzip(content, outputStream);
            } else {
                writeStringToStream(content, outputStream);
            }
            conn.connect();
            int responseCode = conn.getResponseCode();
            LogUtils.d(TAG, "HttpsRequest received,responseCode=" + responseCode
                    + ",interval=" + (System.currentTimeMillis() - time));
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                String str = handleInputStream(conn.getInputStream());
                return new Response(responseCode, str, extra, null);
            } else if (retryCount > 0) {
                URL newURL = null;
                // A request to the log host is retried on the retry host, and one to the retry
                // host goes back to the log host. Any other host is retried unchanged. With
                // retryCount 3 the hosts run primary, backup, primary, backup. URL.getFile keeps
                // path and query, so retries carry the same parameters.
                if (getLogHost().equals(url.getHost())) {
                    newURL = new URL(url.getProtocol(), getLogRetryHost(),
                            url.getPort(), url.getFile());
                } else if (getLogHost().equals(url.getHost()) ||
                        getLogRetryHost().equals(url.getHost())) {
                    newURL = new URL(url.getProtocol(), getLogHost(), url.getPort(), url.getFile());
                } else {
                    newURL = url;
                }
                return postHttpRequestSync(newURL, content, extra, gzip, retryCount - 1);
            } else {
                LogUtils.d(TAG, "Failed sending log items, response code = " + responseCode);
                return null;
            }
        } catch (IOException e) {
            return new Response(ERR_NETWORK, null, null, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Same status and retry rules as the POST helper, but an IOException returns null instead of
     * an ERR_NETWORK Response. Callers cannot tell a network error from exhausted retries.
     */
    public Response getHttpRequestSync(URL url, Bundle extra, int retryCount) {
        if (url == null || retryCount < 0) {
            return null;
        }
        if (Info.getNetworkInfo(ApplicationHolder.getInstance().get()) == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Encoding", "");
            conn.setUseCaches(false);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                String str = handleInputStream(conn.getInputStream());
                return new Response(responseCode, str, extra, null);
            } else if (retryCount > 0) {
                URL newURL = null;
                if (getLogHost().equals(url.getHost())) {
                    newURL = new URL(url.getProtocol(), getLogRetryHost(),
                            url.getPort(), url.getFile());
                } else if (getLogHost().equals(url.getHost()) ||
                        getLogRetryHost().equals(url.getHost())) {
                    newURL = new URL(url.getProtocol(), getLogHost(), url.getPort(), url.getFile());
                } else {
                    newURL = url;
                }
                return getHttpRequestSync(newURL, extra, retryCount - 1);
            } else {
                LogUtils.d(TAG, "Failed sending log items, response code = " + responseCode);
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Appends the encoded map to the URL with "?", or with "&" when a query already exists. An
     * empty or null map leaves the URL unchanged. A URL that will not parse becomes null, and the
     * inner call then returns null.
     */
    private Response getHttpRequestSync(URL url, Map<String, String> value, Bundle extra, int retryCount) {

        if (url == null) {
            return null;
        }

        String getURLSuffix = buildRequestParams(value);
        if (!TextUtils.isEmpty(getURLSuffix)) {
            try {
                if (url.getQuery() == null) {
                    url = new URL(url.toString() + "?" + getURLSuffix);
                } else {
                    url = new URL(url.toString() + "&" + getURLSuffix);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                url = null;
            }
        }

        return getHttpRequestSync(url, extra, retryCount);
    }

}
