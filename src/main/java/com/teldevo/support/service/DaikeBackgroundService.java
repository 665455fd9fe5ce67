/*
 * Coordinates the support client's background work as a lazily created singleton. onCreate keeps
 * the context weakly, reads the starting network state and starts a device login worker and a chat
 * worker on their own threads. Static entry points and the connectivity receiver send requests
 * through handleRequest, which dispatches by action code to the workers. Lifecycle callbacks track
 * foreground and background, keep the connectivity receiver registered only in the foreground, and
 * start login when online and not logged in. FAQ sync outcomes reach Observable observers as
 * FaqSyncResult objects.
 */
package com.teldevo.support.service;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.teldevo.support.Support;
import com.teldevo.support.bean.LoginData;
import com.teldevo.support.core.LifecycleCallbacks;
import com.teldevo.support.database.MetricDbManager;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.receiver.NetworkChangeReceiver;
import com.teldevo.support.service.task.Completable;
import com.teldevo.support.service.task.FAQSyncTask;
import com.teldevo.support.service.task.SendMetricsTask;
import com.teldevo.support.service.worker.AsyncJob;
import com.teldevo.support.service.worker.ChattingWorker;
import com.teldevo.support.service.worker.DeviceLoginWorker;
import com.teldevo.support.utils.AsyncUtils;
import com.teldevo.support.utils.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class DaikeBackgroundService extends Observable implements LifecycleCallbacks.LifecycleListener {

  private static final String TAG = "DaiKe";

  private static final long RECONNECT_INTERVAL = 5000L;

  public static final int ACTION_START = 0x1;
  public static final int ACTION_DEVICE_LOGIN = 0x2;
  public static final int ACTION_START_CHAT = 0x3;
  public static final int ACTION_STOP_CHAT = 0x4;
  public static final int ACTION_CONNECTIVITY_CHANGE = 0x5;

  /**
   * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
   * to other threads.
   */
  private static volatile DaikeBackgroundService sInstance;

  /**
   * Held weakly so the service does not keep the context alive; once it is cleared, getContext
   * returns null and the steps that need a context skip their work.
   */
  private WeakReference<Context> mContextRef;

  /**
   * Loaded from the cache at construction and edited by the setLoginData overloads; the field is
   * final, so updates change this one object.
   */
  private final LoginData savedLoginData;
  private DeviceLoginWorker deviceLoginWorker;
  private ChattingWorker chattingWorker;
  /**
   * Null before the first sync and while a sync is running; each completed syncFaq replaces it.
   */
  private FaqSyncResult faqSyncResult;

  private NetworkChangeReceiver receiver = new NetworkChangeReceiver();
  /**
   * Last connectivity state seen; changeNetworkStatus compares against it, so repeated broadcasts
   * with the same state do nothing.
   */
  private boolean networkAvailable = false;
  /**
   * Stops the receiver from being registered twice or unregistered while not registered, which
   * Android rejects with an IllegalArgumentException.
   */
  private boolean receiverRegistered = false;

  private ThreadFactory factory = new ThreadFactory();
  private boolean isBackground;
  private boolean isChatActivityPresent;
  private List<String> tags;

  /**
   * The unlocked check serves the common case; the second check under the class lock stops two
   * racing callers from both constructing an instance.
   */
  public static DaikeBackgroundService getInstance() {
    if (sInstance == null) {
      synchronized (DaikeBackgroundService.class) {
        if (sInstance == null) {
          sInstance = new DaikeBackgroundService();
        }
      }
    }
    return sInstance;
  }

  private DaikeBackgroundService() {
    final Cache cache = Cache.getInstance();
    final String userId = cache.get("user_id");
    final String name = cache.get("name");
    final String email = cache.get("email");

    JSONObject properties = null;
    try {
      properties = cache.getJSONObject("properties");
    } catch (JSONException e) {
      e.printStackTrace();
      // A cached properties value that fails to parse is deleted so later reads avoid the same
      // error; properties stays null in the login data.
      cache.delete("properties");
    }

    savedLoginData = new LoginData(userId, name, email, properties);
    isBackground = false;
    isChatActivityPresent = false;
  }

  /**
   * A null context returns here and leaves both workers null. Worker-calling methods without a
   * null check need this method to have run first.
   */
  public void onCreate(final Context context) {
    if (context == null) return;

    mContextRef = new WeakReference<>(context);

    networkAvailable = CommonUtils.getConnectivityStatus(context);
    deviceLoginWorker = new DeviceLoginWorker(context);
    // The starting network state is handed to the chat worker before its thread starts.
    chattingWorker = new ChattingWorker(context, networkAvailable);

    factory.newThread(deviceLoginWorker).start();
    factory.newThread(chattingWorker).start();

    // Registered last, so lifecycle callbacks find both workers already created.
    LifecycleCallbacks.getInstance().addLifecycleListener(this);
  }

  public static void start() {
    getInstance().handleRequest(ACTION_START, null);
  }

  public static boolean isLoggedIn() {
    return getInstance().deviceLoginWorker.isLoggedIn();
  }

  /**
   * Changes only the in-memory login data and Support.userId; the cache is not written here.
   */
  public static void saveLoginData(final String userId, final String name, final String email) {
    getInstance().setLoginData(userId, name, email);
  }

  /**
   * Unlike the name and email overload, this writes properties to the cache at once, and null
   * removes the cached entry.
   */
  public static void saveLoginData(final JSONObject properties) {
    getInstance().setLoginData(properties);
  }

  public static void startChatByIntent(final String ticketId) {
    final Bundle bundle = new Bundle();
    bundle.putString("ticket_id", ticketId);
    getInstance().handleRequest(ACTION_START_CHAT, bundle);
  }

  public static void stopChatByIntent() {
    getInstance().handleRequest(ACTION_STOP_CHAT, null);
  }

  public static class FaqSyncResult {
    public boolean success;
    public Exception exception;
  }

  public FaqSyncResult getFaqSyncResult() {
    return faqSyncResult;
  }

  /**
   * When the cache flag faq_need_update is set, FAQSyncTask runs on a background thread and
   * reports its result. Otherwise success is reported at once on the calling thread, so observers
   * are notified from whichever thread finishes.
   */
  public void syncFaq() {
    // Cleared first so getFaqSyncResult returns null until this sync reports.
    faqSyncResult = null;
    final Cache cache = Cache.getInstance();
    final boolean needUpdate = cache.getBoolean("faq_need_update");
    if (needUpdate) {
      AsyncUtils.executeAsync(new AsyncUtils.AsyncRunnable<Void, Void>() {
        @Override
        public Void onExecuting(final Void... params) {
          new FAQSyncTask(new Completable.OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(final Boolean result) {
              faqSyncResult = new FaqSyncResult();
              faqSyncResult.success = result;
              // Observable notifies observers only after setChanged, so every notifyObservers call
              // here is paired with it.
              setChanged();
              notifyObservers(faqSyncResult);
            }

            @Override
            public void onException(final Exception e) {
              faqSyncResult = new FaqSyncResult();
              faqSyncResult.success = false;
              faqSyncResult.exception = e;
              setChanged();
              notifyObservers(faqSyncResult);
            }

            @Override
            public void onCleanup() {
            }
          }).run();
          return null;
        }
      });
    } else {
      faqSyncResult = new FaqSyncResult();
      faqSyncResult.success = true;
      setChanged();
      notifyObservers(faqSyncResult);
    }
  }

  public static void connectivityChanged() {
    getInstance().handleRequest(ACTION_CONNECTIVITY_CHANGE, null);
  }

  private Context getContext() {
    return mContextRef != null ? mContextRef.get() : null;
  }

  /**
   * handleRequest does not read this bundle for ACTION_DEVICE_LOGIN; startDeviceLoginTask offers
   * savedLoginData.copy() to the worker with zero delay.
   */
  private void startLogin() {
    final Bundle bundle = new Bundle();
    bundle.putParcelable("data", savedLoginData);
    handleRequest(ACTION_DEVICE_LOGIN, bundle);
  }

  private void setLoginData(final String userId, final String name, final String email) {
    savedLoginData.setUserId(userId);
    savedLoginData.setName(name);
    savedLoginData.setEmail(email);
    // A null or empty user id leaves the existing Support.userId as it is.
    if (!TextUtils.isEmpty(userId))
      Support.userId = userId;
  }

  private void setLoginData(final JSONObject properties) {
    savedLoginData.setProperties(properties);
    if (properties != null) {
      Cache.getInstance().putJson("properties", properties);
    } else {
      Cache.getInstance().delete("properties");
    }
  }

  /**
   * Action codes without a case here fall through and do nothing. The chat and login branches call
   * the workers without a null check.
   */
  private void handleRequest(final int action, final Bundle bundle) {
    switch (action) {
      case ACTION_DEVICE_LOGIN:
        startDeviceLoginTask();
        break;
      case ACTION_START_CHAT:
        // A missing bundle or key starts the chat with a null ticket id.
        String ticketId = null;
        if (bundle != null && bundle.containsKey("ticket_id"))
          ticketId = bundle.getString("ticket_id");
        startChatTask(ticketId);
        break;
      case ACTION_STOP_CHAT:
        if (chattingWorker != null)
          chattingWorker.stop();
        break;
      case ACTION_CONNECTIVITY_CHANGE:
        changeNetworkStatus();
        break;
    }
  }

  /**
   * Runs on each connectivity broadcast; without a context it cannot read the status, so it
   * returns.
   */
  private void changeNetworkStatus() {
    final Context context = getContext();
    if (context == null) return;

    final boolean status = CommonUtils.getConnectivityStatus(context);
    if (status == networkAvailable) return;

    networkAvailable = status;
    // Login starts only on a change to online, in the foreground, while not logged in; going
    // offline only updates the chat worker.
    if (deviceLoginWorker != null && !deviceLoginWorker.isLoggedIn()
        && networkAvailable && !isBackground)
      startLogin();
    if (chattingWorker != null)
      chattingWorker.setNetworkAvailable(networkAvailable);
  }

  private void startChatTask(final String ongoingTicketId) {
    chattingWorker.start(ongoingTicketId);
  }

  private void startDeviceLoginTask() {
    deviceLoginWorker.offer(savedLoginData.copy(), 0L);
  }

  public void sendText(final String text) {
    chattingWorker.sendText(text);
  }

  public void resendText(final long id) {
    chattingWorker.resendText(id);
  }

  public void deleteText(final long id) {
    chattingWorker.deleteText(id);
  }

  public String getCurrentTicketId() {
    return chattingWorker.getCurrentTicketId();
  }

  public String getCachedTicketId() {
    return chattingWorker.getCachedTicketId();
  }

  public void confirmTicketSolved() {
    chattingWorker.confirmClosedStatus();
  }

  public void reopenTicket() {
    chattingWorker.cancelClosedStatus();
  }

  /**
   * Reports true only when both the device network and the chat worker are available.
   */
  public boolean isChatServerConnected() {
    return networkAvailable && chattingWorker.available();
  }

  public boolean isNetworkAvailable() {
    return networkAvailable;
  }

  /**
   * Returns a fresh copy so callers cannot change the stored list, and returns null rather than an
   * empty list.
   */
  public List<String> getTags() {
    return tags != null && !tags.isEmpty() ? new ArrayList<>(tags) : null;
  }

  /**
   * A null or empty list is ignored, so this method cannot clear the tags.
   */
  public static void setTags(List<String> tags) {
    if (tags != null && tags.size() > 0)
      getInstance().tags = tags;
  }

  /**
   * Synchronized with onBackground so transitions and changes to the registration flag happen one
   * at a time. Each call records an app.started metric.
   */
  @Override
  public synchronized void onForeground() {
    isBackground = false;
    try {
      MetricDbManager.getInstance().putMetric(new JSONObject().put("name", "app.started"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // With no context the registration is skipped and receiverRegistered stays false, so the next
    // foreground call tries again.
    if (!receiverRegistered) {
      final Context context = getContext();
      if (context != null) {
        receiverRegistered = true;
        context.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
      }
    }
    // isBackground was just cleared, so this starts login whenever the last known state is online
    // and the worker is not logged in.
    if (deviceLoginWorker != null && !deviceLoginWorker.isLoggedIn()
        && networkAvailable && !isBackground)
      startLogin();
    if (chattingWorker != null)
      chattingWorker.setBackground(false);
  }

  @Override
  public synchronized void onBackground() {
    isBackground = true;
    // Pending metrics are sent on a background job only when the last known state is online.
    if (networkAvailable)
      AsyncJob.build(new SendMetricsTask()).perform();
    if (receiverRegistered) {
      final Context context = getContext();
      if (context != null) {
        receiverRegistered = false;
        context.unregisterReceiver(receiver);
      }
    }
    if (chattingWorker != null)
      chattingWorker.setBackground(true);
  }

  public boolean isChatActivityPresent() {
    return isChatActivityPresent;
  }

  /**
   * The chat worker marks new messages as read only while this flag says the chat screen is
   * present.
   */
  public void setChatActivityPresent(boolean chatActivityPresent) {
    isChatActivityPresent = chatActivityPresent;
    if (chattingWorker != null) {
      chattingWorker.setShouldMarkNewMessagesAsRead(chatActivityPresent);
    }
  }
}
