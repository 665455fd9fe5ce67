/*
 * Handles the server reply to an app-uid lookup. A positive app_uid starts a login with the query
 * params; otherwise a no-account dialog and a login failure with code -1 are reported. Dialog and
 * toast work is posted to a handler on the main looper.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.special.uiless.UILessSwitchOrLinkActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询appUid的回调接口
 */
class AppUidQueryCallback implements HttpRequestEngine.ResponseCallback {
	
	final AppUidQueryTask task;
	
	AppUidQueryCallback(AppUidQueryTask task) {
		this.task = task;
	}
	
	@Override
	public void onSuccess(int respCode, String data, Bundle network) {
		// 解析appUid，存在则登录之，否则提示不存在
		long appUid = 0;
		try {
			JSONObject obj = new JSONObject(data);
			if (obj.has("app_uid")) {
				appUid = obj.optLong("app_uid", 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing key, an unparsable body or a zero or negative value all leave appUid at 0 and
		// land here, e.g. {"app_uid":0} or malformed text.
		if (appUid <= 0) {
			// 提示账号不存在
			new Handler(Looper.getMainLooper()).post(new NoAccountErrorTask(this));
			UILessSwitchOrLinkActivity.sendLoginFailureFor(task.parent.activity, task.parent.loginType, -1, false);
			return;
		}
		// 直接登录之
		new Handler(Looper.getMainLooper()).post(new ConnectingMessageTask(this));
		// 登录操作
		Map loginParams = new HashMap();
		loginParams.putAll(task.queryParams);
		// The lookup sent the player under "id" while login expects "player_id", so the value is
		// renamed, e.g. {id:"42"} becomes {player_id:"42"}.
		if (loginParams.containsKey("id")) {
			loginParams.put("player_id", (String)loginParams.remove("id"));
		}
		// pass is taken from the original pre-login params because the query map built for the
		// lookup copies only id, type and auth_type from them.
		if (task.originalParams.containsKey("pass")) {
			loginParams.put("pass", task.originalParams.get("pass"));
		}
		// Points the strategy's listener at the switch-or-link activity before the strategy is
		// handed to the login handler.
		task.strategy.setListener(task.parent.activity);
		((LoginHandler)SdkRuntime.getInstance().
				getHandler(0))
					.login(loginParams, null, task.strategy);
	}
	
	@Override
	public void onError(int respCode, Exception error, Bundle network) {
		LogUtils.re("UILessSwitchOrLinkActivity", "query appUid failed。errCode = " + respCode);
		UILessSwitchOrLinkActivity.sendLoginFailureFor(task.parent.activity, task.parent.loginType, respCode, false);
	}
	
}
