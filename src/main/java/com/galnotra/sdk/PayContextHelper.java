/*
 * Builds and reads the JSON payload attached to a purchase. buildContextJson packs the game
 * context with the session's notify URL and the user's app uid, and parseContext unpacks such a
 * payload into a PayContext.
 */
package com.galnotra.sdk;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class PayContextHelper
{
  @Nullable
  public static String buildContextJson(@Nullable String context)
  {
    JSONObject json = new JSONObject();
    try
    {
      if (!TextUtils.isEmpty(context))
        json.put("context", context);
      UserSessionManager sessionManager = (UserSessionManager)SdkRuntime.getInstance().getManager(0);
      String notifyUrl = sessionManager.getExtra("notify_url");
      if (!TextUtils.isEmpty(notifyUrl))
        json.put("notify_url", notifyUrl);
      User user = sessionManager.getUser();
      if (user != null)
        json.put("app_uid", user.getAppUid());
      // Null is returned only when a put throws JSONException. Empty values are left out, so an
      // empty context with no session data gives "{}".
      return json.toString();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  @Nullable
  public static PayContext parseContext(@Nullable String data)
  {
    if (TextUtils.isEmpty(data))
      return null;
    PayContext payContext = new PayContext();
    try
    {
      JSONObject json = new JSONObject(data);
      // Valid JSON without a "context" key also throws here. The whole payload then becomes the
      // context and notify_url and app_uid stay unset, which is what happens to a payload built
      // from an empty context.
      payContext.setContext(json.getString("context"));
      if (json.has("notify_url"))
        payContext.setNotifyUrl(json.getString("notify_url"));
      if (json.has("app_uid"))
        payContext.setAppUid(json.getString("app_uid"));
      return payContext;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      // Not a JSON payload: keep the raw string as the context
      payContext.setContext(data);
    }
    return payContext;
  }
}
