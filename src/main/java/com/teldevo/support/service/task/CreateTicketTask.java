/*
 * Creates a support ticket by uploading a description, contact details, device data, tags and
 * attached files to the ticket endpoint, then stores the new ticket locally and starts chatting on
 * it. It returns true only when the upload gives back a response.
 */
package com.teldevo.support.service.task;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.teldevo.support.Support;
import com.teldevo.support.database.TicketDbManager;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.net.Request;
import com.teldevo.support.service.DaikeBackgroundService;
import com.teldevo.support.utils.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class CreateTicketTask extends Completable<Boolean> {

  private static final String ENDPOINT = "/api/tickets";

  private final Context context;
  private final String name;
  private final String email;
  private final String description;
  private final List<Uri> uris;

  public CreateTicketTask(final Context context, final String name, final String email,
                          final String description, final List<Uri> uris) {
    this.context = context;
    this.name = name;
    this.email = email;
    this.description = description;
    this.uris = uris;
  }

  @Override
  public Boolean execute() throws Exception {
    boolean result = false;
    JSONObject resultJson;
    final Cache cache = Cache.getInstance();
    final Map<String, Object> params = new HashMap<>();
    // With Support.isNewInfo set, the app-supplied uid is sent; otherwise the cached user id is
    // sent, and no user_id at all when the cache lacks one.
    if (Support.isNewInfo) {
      params.put("user_id", Support.appUid);
    } else {
      if (cache.contains("user_id"))
        params.put("user_id", cache.get("user_id"));
    }
    if (name != null)
      params.put("name", name);
    if (email != null)
      params.put("email", email);
    params.put("description", description);

    // Cached properties are sent as their raw string; an empty value or an empty object "{}" is
    // left out.
    final String properties = cache.get("properties");
    if (!TextUtils.isEmpty(properties) && !"{}".equals(properties))
      params.put("properties", properties);

    final Map<String, String> deviceProperties = CommonUtils.prepareDeviceProperties();
    final JSONObject deviceObject = new JSONObject();
    for (String k : deviceProperties.keySet())
      deviceObject.put(k, deviceProperties.get(k));
    // Device properties go as one JSON string, not as separate fields.
    params.put("device_properties", deviceObject.toString());

    final List<String> tags = DaikeBackgroundService.getInstance().getTags();
    if (tags != null && !tags.isEmpty()) {
      // The list from getTags is already a copy; no tags entry is sent when it returned null.
      final String[] t = new String[tags.size()];
      for (int i = 0; i < tags.size(); i++)
        t[i] = tags.get(i);
      params.put("tags", t);
    }

    final Map<String, Uri> uriMap = new HashMap<>();
    if (uris != null && !uris.isEmpty())
      for (Uri uri : uris) {
        // Each attachment gets a random UUID as its upload key, so two equal Uris still become two
        // entries.
        uriMap.put(UUID.randomUUID().toString(), uri);
      }

    resultJson = Request.getInstance().uploadBitmap(ENDPOINT, params, uriMap);

    if (resultJson != null) {
      final TicketDbManager manager = new TicketDbManager(context);
      manager.updateEvents(resultJson);
      // The chat worker only connects while the cache says a ticket exists.
      cache.putBoolean("has_ongoing_ticket", true);
      cache.putBoolean("has_tickets", true);
      // The ticket id from the response starts the chat. A response without an id throws
      // JSONException out of execute, and Completable passes it to the listener.
      DaikeBackgroundService.startChatByIntent(resultJson.getString("id"));
      result = true;
    }
    return result;
  }
}
