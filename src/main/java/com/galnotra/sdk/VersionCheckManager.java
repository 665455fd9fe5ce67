/*
 * Runs one version check and keeps its result so that later listeners get it at once. State moves
 * from IDLE to CHECKING when VersionRequestTask starts on the worker thread, then to SUCCESS or
 * FAILED when VersionResponseHandler reports; onCreate resets it to IDLE. Only one listener is
 * held, and only weakly, so the caller must keep a strong reference until notified. A newer
 * listener replaces an older one.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.util.LogUtils;

import java.lang.ref.WeakReference;

public class VersionCheckManager extends BaseManager {
  private static final String TAG = "VersionCheckManager";

  public interface VersionCheckListener {
    void onSuccess(VersionInfo info);

    void onFailure(int errorCode, String errorMsg);
  }

  public static final int STATE_IDLE = 0;
  public static final int STATE_CHECKING = 1;
  public static final int STATE_SUCCESS = 2;
  public static final int STATE_FAILED = 3;

  /**
   * Written only through setState from synchronized methods. volatile lets reads outside the lock
   * see the latest value.
   */
  private volatile int state;

  private int errorCode;
  private String errorMsg;
  private WeakReference<VersionCheckListener> listenerRef;
  private VersionInfo versionInfo;

  @Override
  public void onCreate() {
    reset();
  }

  @Override
  public void onDestroy() {
  }

  public synchronized void addListener(VersionCheckListener listener) {
    if (listener == null) return;
    listenerRef = new WeakReference<>(listener);
    // When idle, it starts the request and waits to be called back. When a result is already
    // stored, it calls the listener at once, on the caller's thread, while holding the lock.
    switch (state) {
      case STATE_IDLE:
        startCheck();
        break;
      case STATE_SUCCESS:
        listener.onSuccess(versionInfo);
        break;
      case STATE_FAILED:
        LogUtils.re(TAG, "version check failed, errcode = " + errorCode);
        listener.onFailure(errorCode, errorMsg);
        break;
      case STATE_CHECKING:
        // the pending request will notify the listener
        break;
    }
  }

  private VersionCheckListener getListener() {
    if (listenerRef != null) return listenerRef.get();
    return null;
  }

  private void setState(int s) {
    this.state = s;
  }

  private synchronized void reset() {
    setState(STATE_IDLE);
    this.versionInfo = null;
    this.errorCode = 0;
    this.errorMsg = null;
  }

  final synchronized void markChecking() {
    setState(STATE_CHECKING);
    this.versionInfo = null;
    this.errorCode = 0;
    this.errorMsg = null;
  }

  /**
   * Runs under the lock, so addListener never sees a half-written result. The reference is cleared
   * after delivery so a listener is notified once. If the listener has already been collected, the
   * result is still stored for the next addListener.
   */
  synchronized void onSuccess(VersionInfo info) {
    setState(STATE_SUCCESS);
    versionInfo = info;
    VersionCheckListener listener = getListener();
    if (listener != null) {
      listener.onSuccess(info);
      listenerRef.clear();
    }
  }

  synchronized void onFailure(int code, String msg) {
    setState(STATE_FAILED);
    this.errorCode = code;
    this.errorMsg = msg;
    VersionCheckListener listener = getListener();
    if (listener != null) {
      listener.onFailure(code, msg);
      listenerRef.clear();
    }
  }

  /**
   * Only posts the task; the state becomes CHECKING when the task runs, not here.
   */
  public void startCheck() {
    SdkRuntime.getInstance().getThreadManager().getWorkerHandler().post(new VersionRequestTask(this));
  }

  /**
   * Plain holder that VersionResponseHandler fills through its package-private fields; the getters
   * give read-only access.
   */
  public static class VersionInfo {
    boolean upgrade;
    boolean notify;
    boolean activateCode;
    String msg;
    String url;
    String queryActivateCodeUrl;
    /**
     * Boxed, yet VersionResponseHandler always sets it, using -1 when the server omits it.
     */
    Long eulaVersion;

    public boolean isUpgrade() {
      return upgrade;
    }

    public boolean isNotify() {
      return notify;
    }

    public boolean isActivateCode() {
      return activateCode;
    }

    public String getMsg() {
      return msg;
    }

    public String getUrl() {
      return url;
    }

    public String getQueryActivateCodeUrl() {
      return queryActivateCodeUrl;
    }

    public Long getEulaVersion() {
      return eulaVersion;
    }

    @Override
    public String toString() {
      return "{" +
          "upgrade=" + upgrade +
          ", notify=" + notify +
          ", activateCode=" + activateCode +
          ", msg='" + msg + '\'' +
          ", url='" + url + '\'' +
          ", queryActivateCodeUrl='" + queryActivateCodeUrl + '\'' +
          ", eulaVersion=" + eulaVersion +
          '}';
    }
  }
}
