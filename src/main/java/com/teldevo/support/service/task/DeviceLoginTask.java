/*
 * Logs the device in at the devices endpoint with the cached identity, device properties and
 * custom properties, then applies the reply to the cache, the local ticket store, the chat worker
 * and the FAQ sync. execute first stores the given login data and posts. A reply that names a
 * ticket, or a changed user id, is processed; otherwise local ticket state is cleared and a
 * second, conditional login runs. processResult records the login time, and shouldRetransmission
 * uses it to skip logins within 12 hours.
 */
package com.teldevo.support.service.task;

import android.content.Context;
import android.text.TextUtils;

import com.teldevo.support.Support;
import com.teldevo.support.bean.LoginData;
import com.teldevo.support.database.TicketDbManager;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.net.Request;
import com.teldevo.support.service.DaikeBackgroundService;
import com.teldevo.support.service.worker.AsyncJob;
import com.teldevo.support.utils.CommonUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLoginTask extends Completable<Boolean> {

  private static final String ENDPOINT = "/api/devices";
  private static final String FIELD_ONGOING_TICKET = "ongoing_ticket";
  private static final String FIELD_LAST_TICKET_ID = "last_ticket_id";

  private final Context context;
  private final LoginData data;
  private final boolean forceLogin;

  public DeviceLoginTask(final Context context, final LoginData data, final boolean forceLogin) {
    this.context = context;
    this.data = data;
    this.forceLogin = forceLogin;
  }

  @Override
  public Boolean execute() throws Exception {
    boolean result = false;
    final Cache cache = Cache.getInstance();
    // Compared before the cache gets the new id below.
    final boolean userIdChanged = userIdChanged();
    // Written here without null checks; updateCurrentUser later deletes the keys whose values are
    // null.
    cache.put("user_id", data.getUserId());
    cache.put("name", data.getName());
    cache.put("email", data.getEmail());
    cache.putJson("properties", data.getProperties());
    final JSONObject response = executeLoginRequest();

    // A null reply makes the task return false and leaves ticket state untouched.
    if (response == null)
      return false;

    if (response.has(FIELD_ONGOING_TICKET) || response.has(FIELD_LAST_TICKET_ID) || userIdChanged) {
      processResult(response);
      result = true;
    } else {
      // The reply has no ticket and the user is the same, so local tickets and both ticket flags
      // are cleared before the second login step.
      new TicketDbManager(context).clear();
      cache.putBoolean("has_ongoing_ticket", false);
      cache.putBoolean("has_tickets", false);
      result = executeDeviceLogin();
    }
    return result;
  }

  private JSONObject executeLoginRequest() throws Exception {
    final Cache cache = Cache.getInstance();
    final JSONObject body = new JSONObject();

    final String userId;
    // Support.isNewInfo picks the app-supplied uid over the cached one; empty values are left out
    // of the body.
    if (Support.isNewInfo) {
      userId = Support.appUid;
    } else {
      userId = cache.get("user_id");
    }
    final String name = cache.get("name");
    final String email = cache.get("email");

    if (!TextUtils.isEmpty(userId))
      body.put("user_id", userId);
    if (!TextUtils.isEmpty(name))
      body.put("name", name);
    if (!TextUtils.isEmpty(email))
      body.put("email", email);

    final Map<String, String> deviceProperties = CommonUtils.prepareDeviceProperties();

    for (String k : deviceProperties.keySet())
      body.put(k, deviceProperties.get(k));

    JSONObject properties = cache.getJSONObject("properties");
    if (properties != null)
      body.put("properties", properties);

    return Request.getInstance().post(ENDPOINT, body);
  }

  /**
   * Builds the same body as executeLoginRequest but posts it on a background job and ignores the
   * reply, so no cache or ticket state changes. A JSONException while building is printed, and
   * nothing is sent.
   */
  public static void updateLoginRequest() {
    try {
      final Cache cache = Cache.getInstance();
      final JSONObject body = new JSONObject();

      final String userId;
      if (Support.isNewInfo) {
        userId = Support.appUid;
      } else {
        userId = cache.get("user_id");
      }
      final String name = cache.get("name");
      final String email = cache.get("email");

      if (!TextUtils.isEmpty(userId))
        body.put("user_id", userId);
      if (!TextUtils.isEmpty(name))
        body.put("name", name);
      if (!TextUtils.isEmpty(email))
        body.put("email", email);

      final Map<String, String> deviceProperties = CommonUtils.prepareDeviceProperties();

      for (String k : deviceProperties.keySet())
        body.put(k, deviceProperties.get(k));

      JSONObject properties = cache.getJSONObject("properties");
      if (properties != null)
        body.put("properties", properties);

      AsyncJob.build(new Runnable() {
        @Override
        public void run() {
          Request.getInstance().post(ENDPOINT, body);
        }
      }).perform();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the login data to the cache first. It logs in again if forced, if a ticket is flagged
   * ongoing, or if the last login is 12 or more hours old, and processes any reply. Otherwise it
   * makes no request, runs only the FAQ sync and returns true.
   */
  private boolean executeDeviceLogin() throws Exception {
    updateCurrentUser();

    final Cache cache = Cache.getInstance();

    if (forceLogin || cache.getBoolean("has_ongoing_ticket") || shouldRetransmission()) {
      final JSONObject response = executeLoginRequest();
      if (response != null)
        processResult(response);
      return response != null;
    } else {
      DaikeBackgroundService.getInstance().syncFaq();
    }
    return true;
  }

  private boolean shouldRetransmission() {
    final Cache cache = Cache.getInstance();
    final String loggedInAt = cache.get("device_logged_in_at");
    if (loggedInAt == null) return true;
    try {
      final Date date = CommonUtils.parseISO8601(loggedInAt);
      final long now = new Date().getTime();
      final long interval = now - date.getTime();
      // Hours are truncated: a login 11 hours 59 minutes ago gives 11 and skips the login, while
      // 12 hours exactly gives 12 and repeats it. A missing or unparsable timestamp also forces a
      // login.
      final long n = TimeUnit.HOURS.convert(interval, TimeUnit.MILLISECONDS);
      if (n < 12) {
        return false;
      } else {
        return true;
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return true;
  }

  private boolean userIdChanged() {
    // Null data counts as unchanged and a null user id counts as changed; any other id is compared
    // with the cached one.
    return data != null && (data.getUserId() == null || !data.getUserId().equals(Cache.getInstance().get("user_id")));
  }

  private void updateCurrentUser() {
    if (data == null) return;
    final Cache cache = Cache.getInstance();
    if (data.getUserId() != null) {
      cache.put("user_id", data.getUserId());
    } else {
      cache.delete("user_id");
    }

    if (data.getName() != null) {
      cache.put("name", data.getName());
    } else {
      cache.delete("name");
    }

    if (data.getEmail() != null) {
      cache.put("email", data.getEmail());
    } else {
      cache.delete("email");
    }
  }

  /**
   * A reply missing faq.version, faq.css or avatar throws JSONException before any ticket state
   * changes, and Completable reports it as an exception.
   */
  private void processResult(final JSONObject result) throws Exception {
    final Cache cache = Cache.getInstance();
    final int storedFaqVersion = cache.getInt("stored_faq_version");
    final int lastFaqVersion = result.getJSONObject("faq").getInt("version");
    // Any difference, older or newer, marks the FAQ for download by the syncFaq call at the end.
    if (storedFaqVersion != lastFaqVersion)
      cache.putBoolean("faq_need_update", true);
    final String avatarUrl = result.getString("avatar");
    cache.put("app_avatar_url", avatarUrl);
    final String faqCssUrl = result.getJSONObject("faq").getString("css");
    cache.put("faq_css_url", faqCssUrl);
    // Stored in ISO 8601 so shouldRetransmission can parse it.
    cache.put("device_logged_in_at", CommonUtils.getISO8601(new Date()));

    final TicketDbManager manager = new TicketDbManager(context);

    // An ongoing ticket sets both flags and opens its chat. A last ticket id alone marks that
    // there are past tickets and opens that chat. With neither, the chat stops and local tickets
    // are cleared.
    if (result.has(FIELD_ONGOING_TICKET)) {
      final JSONObject ticket = result.getJSONObject("ongoing_ticket");
      cache.putBoolean("has_ongoing_ticket", true);
      cache.putBoolean("has_tickets", true);
      DaikeBackgroundService.startChatByIntent(ticket.getString("id"));
    } else if (result.has(FIELD_LAST_TICKET_ID)) {
      cache.putBoolean("has_ongoing_ticket", false);
      cache.putBoolean("has_tickets", true);
      DaikeBackgroundService.startChatByIntent(result.getString("last_ticket_id"));
    } else {
      cache.putBoolean("has_ongoing_ticket", false);
      cache.putBoolean("has_tickets", false);
      DaikeBackgroundService.stopChatByIntent();
      manager.clear();
    }

    DaikeBackgroundService.getInstance().syncFaq();
  }

}
