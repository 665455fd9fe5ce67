/*
 * Login observer for the switch-or-link activity. A success runs the activity's finish step and
 * sends the bind result. A failure runs a different finish step, rebuilds the login type from the
 * type and auth_type params, and reports a login failure with the result type.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.special.uiless.UILessSwitchOrLinkActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * UI-LESS SDK专用，处理发起登录之后的回调逻辑.
 * 
 */
public class UILessSwitchOrLinkCallback extends LoginObserver {
	
	/**
	 * 切换登录窗口
	 */
	final UILessSwitchOrLinkActivity activity;
	
	public UILessSwitchOrLinkCallback(UILessSwitchOrLinkActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onSuccess(int resultType, Map<String, String> params,
			JSONObject result) {
		UILessSwitchOrLinkActivity.finishActionFor(activity);
		UILessSwitchOrLinkActivity.sendBindResultFor(activity);
	}

	@Override
	protected void onFailure(int resultType, Map<String, String> params,
			JSONObject result) {
		UILessSwitchOrLinkActivity.finishActionAltFor(activity);
		// A missing key counts as -1, so type "3" with no auth_type parses as (3, -1). A
		// non-numeric value throws NumberFormatException.
		LoginType type = LoginType.parseValue(params.containsKey("type") 
				? Integer.parseInt(params.get("type")) : -1, 
						params.containsKey("auth_type") 
						? Integer.parseInt(params.get("auth_type")) : -1);
		UILessSwitchOrLinkActivity.sendLoginFailureFor(activity, type, resultType, true);
	}
	
}
