/*
 * Exposes SDK actions to a web page. Each @JSCall method handles one named call from the page with
 * its JSON params and, where it answers, replies through the WebViewReceiver. The constructor
 * registers two observers and the customer-service listener on the SDK singleton, so login, close
 * and notification events flow back to the page through dispatchEvent. Device info is gathered
 * partly here and partly on DeviceInfoThread2, and the reply is posted on the main thread. Most
 * calls tolerate null params and pass an absent key on as null.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.galnotra.sdk.base.js.JSCall;
import com.galnotra.sdk.base.js.LilithSDKJSInterfaceObserver;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkWebBridge extends WebViewBridge
    implements CustomerServiceInterface.CustomerServiceListener
{
  /**
   * Forwards UI close and login results to the page. The pay callbacks do nothing and return
   * false, and notification state is ignored by this observer.
   */
  private final SDKObserver sdkObserver = new SDKObserver() {
    @Override
    public void onUIClose() {
        dispatchEvent("on_close", null);
    }

    @Override
    public void onReceiveNotification(int state) {

    }

    @Override
    public void onLoginStateChanged(boolean isLogin, boolean isCancel, int errorCode, String errorMsg) {
        // A callback with isLogin false sends nothing. A cancelled login, or one where no current
        // user can be read, sends login_failed with no data.
        if (isLogin) {
            User u = LilithSDK.getInstance().queryCurrentUser();
            if (isCancel || u == null) {
                dispatchEvent("login_failed", null);
            } else {
                JSONObject json = new JSONObject();
                try {
                    json.put("uuid", u.getUuid());
                    json.put("token", u.getToken());
                    json.put("uid", u.getUid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dispatchEvent("login_successful", json);
            }
        }
    }

    @Override
    public boolean onPayOK(int price, String itemId, PayResult payResult) {
        return false;
    }

    @Override
    public boolean onPayCancel(int code) {
        return false;
    }

    @Override
    public boolean onPayFailed(int code, int errorCode, String errorMsg) {
        return false;
    }

    @Override
    public boolean onSmsPayOK(String orderId, String itemId, String message) {
        return false;
    }
  };

  // login, pay and link results as the page's "login", "pay" and "link" events
  private final SDKObserver pageEvents = new LilithSDKJSInterfaceObserver(this);

  public SdkWebBridge(Activity activity, LilithSDKWebApi.ILilithWebView webView) {
    super(activity, webView);
    // Registering in the constructor means SDK events reach this bridge from the moment it exists.
    LilithSDK.getInstance().addSDKObserver(sdkObserver);
    LilithSDK.getInstance().addSDKObserver(pageEvents);
    LilithSDK.getInstance().setCustomerServiceListener(this);
  }

  @SuppressWarnings("unused")
  @JSCall(name = "set_language")
  public void setLanguage(JSONObject params, WebViewReceiver callback) {
    // Accepts "lang" or "lang_COUNTRY". For example, "pt_BR" gives new Locale("pt", "BR") and "en"
    // gives new Locale("en"); any parts after the second are ignored.
    if (params == null || !params.has("language")) return;
    String language = params.optString("language");
    String[] parts = language.split("_");
    String lang;
    String country;
    // An empty language splits into one empty part and becomes an empty Locale. Only a string made
    // entirely of underscores splits into no parts and returns early.
    if (parts.length > 0) {
      lang = parts[0];
    } else {
      return;
    }
    if (parts.length > 1) {
      country = parts[1];
    } else {
      country = null;
    }
    Locale l;
    if (country == null) {
      l = new Locale(lang);
    } else {
      l = new Locale(lang, country);
    }
    LilithSDK.getInstance().setLocale(l);
  }

  @SuppressWarnings("unused")
  @JSCall(name = "login")
  public void login(JSONObject params, WebViewReceiver callback) {
    LilithSDK.getInstance().startLogin(getActivity());
  }

  @SuppressWarnings("unused")
  @JSCall(name = "query_skus")
  public void querySkus(JSONObject params, final WebViewReceiver callback) {
    // ids stays null when productIds is missing, is not an array, or is empty, and null is what
    // querySkuItemDetails then receives.
    final String[] ids;
    if (params != null && params.has("productIds")) {
      JSONArray array = params.optJSONArray("productIds");
      if (array != null && array.length() > 0) {
        ids = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
          ids[i] = array.optString(i);
        }
      } else {
        ids = null;
      }
    } else {
      ids = null;
    }
    // Without a page callback, the query still runs, but with a null SDK callback.
    QuerySkuItemDetailsCallback cb;
    if (callback != null) {
      cb = new QuerySkuItemDetailsCallback() {
        @Override
        public void onSuccess(List<SkuDetails> list) {
          JSONArray array = null;
          if (list != null && !list.isEmpty()) {
            array = new JSONArray();
            for (SkuDetails d : list) {
              JSONObject detailJson = new JSONObject();
              try {
                detailJson.put("productId", d.getProductId());
                detailJson.put("type", d.getType());
                detailJson.put("price", d.getPrice());
                detailJson.put("price_amount_micros", d.getPriceAmountMicros());
                detailJson.put("price_currency_code", d.getPriceCurrencyCode());
                detailJson.put("title", d.getTitle());
                detailJson.put("description", d.getDescription());
              } catch (JSONException e) {
                e.printStackTrace();
              }
              array.put(detailJson);
            }
          }
          // The reply always carries successful true. The productIds key holds the detail objects,
          // not the ids, and is an empty array when no details came back. The key is present only
          // when ids were requested.
          JSONObject result = new JSONObject();
          try {
            if (ids != null) {
              result.put("productIds", array != null ? array : new JSONArray());
            }
            result.put("successful", true);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          callback.onReceive("query_skus", SdkWebBridge.this.getWebView(), result);
        }

        @Override
        public void onFailed(int errorCode, String errorMsg) {
          // A failure replies with null data; errorCode and errorMsg are not forwarded to the
          // page.
          callback.onReceive("query_skus", SdkWebBridge.this.getWebView(), null);
        }
      };
    } else {
      cb = null;
    }
    LilithSDK.getInstance().querySkuItemDetails(ids, cb);
  }

  @SuppressWarnings("unused")
  @JSCall(name = "pay")
  public void pay(JSONObject params, WebViewReceiver callback) {
    // An absent productId or ext reaches startPay as null.
    String productId = null;
    String ext = null;
    if (params != null) {
      if (params.has("productId")) {
        productId = params.optString("productId");
      }
      if (params.has("ext")) {
        ext = params.optString("ext");
      }
    }
    LilithSDK.getInstance().startPay(getActivity(), productId, ext);
  }

  /**
   * Copies the optional tags array into a string list. Copies each attributes entry under its own
   * key with the Bundle type matching its Java class; for example, {"vip":true} becomes a boolean.
   * Nested objects, arrays and JSON null values are dropped. A null params gives an empty bundle,
   * never null.
   */
  private Bundle buildBundle(JSONObject params) {
    Bundle extra = new Bundle();
    if (params == null) return extra;
    if (params.has("tags")) {
      JSONArray array = params.optJSONArray("tags");
      if (array != null && array.length() > 0) {
        ArrayList<String> tags = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          String tag = array.optString(i);
          if (tag != null) {
            tags.add(tag);
          }
        }
        extra.putStringArrayList("tags", tags);
      }
    }
    if (params.has("attributes")) {
      JSONObject json = params.optJSONObject("attributes");
      if (json != null) {
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
          String key = it.next();
          Object val = json.opt(key);
          if (val instanceof String) {
            extra.putString(key, (String) val);
          } else if (val instanceof Integer) {
            extra.putInt(key, (Integer) val);
          } else if (val instanceof Double) {
            extra.putDouble(key, (Double) val);
          } else if (val instanceof  Long) {
            extra.putLong(key, (Long) val);
          } else if (val instanceof Boolean) {
            extra.putBoolean(key, (Boolean) val);
          }
        }
      }
    }
    return extra;
  }

  @SuppressWarnings("unused")
  @JSCall(name = "faq")
  public void showFAQs(JSONObject params, WebViewReceiver callback) {
    LilithSDK.getInstance().showFAQs(getActivity(), buildBundle(params));
  }

  @SuppressWarnings("unused")
  @JSCall(name = "conversation")
  public void showConversation(JSONObject params, WebViewReceiver callback) {
    LilithSDK.getInstance().showConversation(getActivity(), buildBundle(params));
  }

  @SuppressWarnings("unused")
  @JSCall(name = "ua_report")
  public void uaReport(JSONObject params, WebViewReceiver callback) {
    // A null params sends nothing. name and token default to empty strings through optString, and
    // args stays null when absent or empty.
    if (params != null) {
      String[] args = null;
      if (params.has("args")) {
        JSONArray array = params.optJSONArray("args");
        if (array != null && array.length() > 0) {
          args = new String[array.length()];
          for (int i = 0; i < array.length(); i++) {
            args[i] = array.optString(i);
          }
        }
      }
      LilithSDK.getInstance().report(
          params.optString("name"),
          params.optString("token"),
          args);
    }
  }

  @SuppressWarnings("unused")
  @JSCall(name = "ua_report_revenue")
  public void uaReportRevenue(JSONObject params, WebViewReceiver callback) {
    if (params != null) {
      String[] args = null;
      if (params.has("args")) {
        JSONArray array = params.optJSONArray("args");
        if (array != null && array.length() > 0) {
          args = new String[array.length()];
          for (int i = 0; i < array.length(); i++) {
            args[i] = array.optString(i);
          }
        }
      }
      // revenue is read with optDouble, so a missing or non-numeric value arrives as NaN.
      LilithSDK.getInstance().reportWithRevenue(
          params.optString("name"),
          params.optString("token"),
          params.optString("currency"),
          params.optDouble("revenue"),
          args);
    }
  }

  @SuppressWarnings("unused")
  @JSCall(name = "get_device_info")
  public void getDeviceInfo(JSONObject params, WebViewReceiver callback) {
    // Fields that need no activity are filled first, so without an activity the reply still
    // carries the OS and model fields.
    JSONObject json = new JSONObject();
    try {
      json.put("os_version", DeviceUtils.getOSVersion());
      json.put("os_type", "android");
      json.put("device_model", DeviceUtils.getDeviceModel());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Activity activity = getActivity();
    if (activity != null) {
      try {
        json.put("package_name", activity.getPackageName());
        json.put("android_id", DeviceUtils.getAndroidId(activity));
        json.put("app_versoin", String.valueOf(AppUtils.getVersionCode(activity)));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // app_id, game_id and channel_id are added only when their lookups return non-null.
      String s = AppUtils.getConfigValue(activity, "lilith_sdk_app_id", null);
      if (s != null) {
        try {
          json.put("app_id", s);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      s = AppUtils.getConfigValue(activity, "lilith_sdk_game_id", null);
      if (s != null) {
        try {
          json.put("game_id", s);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      s = AppUtils.getChannelID(activity);
      if (s != null) {
        try {
          json.put("channel_id", s);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    // the advertising id is looked up off the main thread
    DeviceInfoThread2 thread = new DeviceInfoThread2(this, json, activity, callback);
    // The receiver is called later on the main thread by DeviceInfoCallbackTask, never directly by
    // this method. The thread writes into json, so json must not be touched here after start.
    thread.start();
  }

  @SuppressWarnings("unused")
  @JSCall(name = "terms_of_service")
  public void showTermsOfService(JSONObject params, WebViewReceiver callbackId) {
    LilithSDK.getInstance().startProtocolView(getActivity());
  }

  @SuppressWarnings("unused")
  @JSCall(name = "report")
  public void report(JSONObject params, WebViewReceiver callbackId) {
    if (params != null) {
      String[] args = null;
      if (params.has("args")) {
        JSONArray array = params.optJSONArray("args");
        if (array != null && array.length() > 0) {
          args = new String[array.length()];
          for (int i = 0; i < array.length(); i++) {
            args[i] = array.optString(i);
          }
        }
      }
      // Reads params the same way as ua_report, but passes only name and args, and to the
      // immediate report call.
      LilithSDK.getInstance().reportToLilithImmediate(params.optString("name"), args);
    }
  }

  /**
   * Pushes the customer-service count to the page as receive_notification with a count field,
   * including when the count is zero.
   */
  @Override
  public void onReceiveNotification(int count) {
    JSONObject params = new JSONObject();
    try {
      params.put("count", count);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    dispatchEvent("receive_notification", params);
  }
}
