/*
 * Turns the version endpoint's response into VersionInfo for the owning manager, or into a
 * failure. An unparsable body gives code -1 with no message. A non-success API response passes on
 * its own code and message. A transport error gives -2. Each branch ends in onSuccess or
 * onFailure, which moves the manager out of CHECKING.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import org.json.JSONObject;

class VersionResponseHandler implements HttpRequestEngine.ResponseCallback {
  final VersionRequestTask task;

  VersionResponseHandler(VersionRequestTask task) {
    this.task = task;
  }

  @Override
  public void onSuccess(int requestId, String responseBody, Bundle tag) {
    final HttpRequestEngine.ApiResponse response = HttpRequestEngine.ApiResponse.parse(responseBody);
    if (response == null || response.getJson() == null) {
      task.owner.onFailure(-1, null);
      return;
    }
    if (!response.isSuccess()) {
      task.owner.onFailure(response.getCode(), response.getMessage());
      return;
    }
    JSONObject json = response.getJson();
    // has is checked first, so a missing flag counts as false, the same as an explicit false.
    boolean upgrade = json.has("upgrade") && json.optBoolean("upgrade");
    boolean notify = json.has("notify") && json.optBoolean("notify");
    String msg = null;
    if (json.has("msg")) {
      msg = json.optString("msg");
    }
    String url = null;
    if (json.has("url")) {
      url = json.optString("url");
    }
    boolean needActivateCode = json.has("is_code_necessary") && json.optBoolean("is_code_necessary");
    String queryActivateCodeUrl = null;
    if (json.has("code_url")) {
      queryActivateCodeUrl = json.optString("code_url");
    }

    // -1 marks an absent eula_version. A value that is present but not numeric gives optLong's
    // fallback of 0 instead.
    long eulaVersion = -1;
    if (json.has("eula_version")) {
      eulaVersion = json.optLong("eula_version");
    }

    VersionCheckManager.VersionInfo info = new VersionCheckManager.VersionInfo();
    info.upgrade = upgrade;
    info.notify = notify;
    info.msg = msg;
    info.url = url;
    info.activateCode = needActivateCode;
    info.queryActivateCodeUrl = queryActivateCodeUrl;
    info.eulaVersion = eulaVersion;
    task.owner.onSuccess(info);
  }

  @Override
  public void onError(int requestId, Exception e, Bundle tag) {
    // The exception is dropped; only the -2 code reaches the listener.
    task.owner.onFailure(-2, null);
  }
}
