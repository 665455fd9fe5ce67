/*
 * Receives third-party pre-login results for the switch-or-link activity. A failure is forwarded
 * as a login failure with its code. A success carrying player_id builds query params from the SDK
 * base params plus id, type and auth_type, then posts an AppUidQueryTask on the worker handler. A
 * success without player_id, or with null params, is reported as failure code -1.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.special.uiless.UILessSwitchOrLinkActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 第三方登录结果回调
 */
public class LoginResultCallback2 implements BaseLoginStrategy.PreLoginListener {
	
	/**
	 * 切换登录窗口
	 */
	final UILessSwitchOrLinkActivity activity;
	
	/**
	 * 登录类型
	 */
	final LoginType loginType;
	
	public LoginResultCallback2(UILessSwitchOrLinkActivity activity, 
			LoginType type) {
		this.activity = activity;
		this.loginType = type;
	}
	
	@Override
	public void onPreLoginFailure(int errCode, Map<String, String> params,
			BaseLoginStrategy strategy) {
		// 通知登录失败
		UILessSwitchOrLinkActivity.sendLoginFailureFor(activity, loginType, errCode, false);
	}

	@Override
	public void onPreLoginSuccess(int errCode, Map<String, String> params,
			BaseLoginStrategy strategy) {
		if (params != null && params.containsKey("player_id")) {
			Map httpParams = new HashMap();
			SdkRuntime.getInstance().fillBaseParams(httpParams);
			if (params.containsKey("player_id")) {
				// The key is renamed from player_id to id for the lookup; AppUidQueryCallback
				// renames it back before the login.
				httpParams.put("id", params.get("player_id"));
			}
			if (params.containsKey("type")) {
				httpParams.put("type", params.get("type"));
			}
			if (params.containsKey("auth_type")) {
				httpParams.put("auth_type", params.get("auth_type"));
			}
			// 查询对应的appUid
			SdkRuntime.getInstance().getThreadManager().getWorkerHandler()
					.post(new AppUidQueryTask(this, httpParams, params, strategy));
		} else {
			UILessSwitchOrLinkActivity.sendLoginFailureFor(activity, loginType, -1, false);
		}
	}
	
}
