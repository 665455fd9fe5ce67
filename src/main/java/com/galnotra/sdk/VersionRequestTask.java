/*
 * Worker-thread job that marks the manager as checking, builds the version request parameters and
 * posts them through the runtime's HTTPS engine, with VersionResponseHandler receiving the answer.
 * The base params are filled first, so the keys put afterwards override any base key with the same
 * name.
 */
package com.galnotra.sdk;

import android.text.TextUtils;

import com.galnotra.sdk.common.util.AppUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class VersionRequestTask implements Runnable {
  final VersionCheckManager owner;

  VersionRequestTask(VersionCheckManager versionCheckManager) {
    owner = versionCheckManager;
  }

  @Override
  public void run() {
    // Marked before the network call so that a listener added in the meantime waits for this
    // result instead of starting another check.
    owner.markChecking();
    Map<String, String> params = new HashMap<>();
    SdkRuntime.getInstance().fillBaseParams(params);
    {
      Locale locale = AppUtils.getAppLocale(SdkRuntime.getInstance().getContext());
      // lang is the locale's numeric index turned into a string, not a language tag.
      String lang = "" + ActionRegistry.LocaleCodes.languageIndex(locale);
      params.put("lang", lang);
    }
    params.put("os_type", "1");
    params.put("version", "" + AppUtils.getVersionCode(SdkRuntime.getInstance().getContext()));
    String channel = AppUtils.getChannelID(SdkRuntime.getInstance().getContext());
    // channel_id is omitted when the channel is null or empty.
    if (!TextUtils.isEmpty(channel)) {
      params.put("channel_id", channel);
    }
    int scheme = 80;
    String path = "/api/sdk/version";
    HttpRequestEngine.ResponseCallback callback = new VersionResponseHandler(this);
    // The same scheme, path and params go both into the dispatcher and into the post call below.
    RequestDispatcher requestDispatcher = new RequestDispatcher(callback, scheme, path, params).setSecure(false);

    HttpRequestEngine httpsEngine = SdkRuntime.getInstance().getHttpsEngine();
    httpsEngine.postHttpWithFlag(
        httpsEngine.getResolvedHostOrDefault(),
        scheme,
        path,
        params,
        null,
        requestDispatcher,
        true);
  }
}
