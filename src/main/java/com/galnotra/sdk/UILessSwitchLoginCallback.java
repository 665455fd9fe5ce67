/*
 * Login observer for the UI-less switch-login activity. Each result is forwarded through the
 * activity's static helpers, and the success path sends the user result first.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.special.uiless.UILessSwitchLoginActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * UI-LESS SDK专用，切换登录页面的登录结果回调
 * 
 */
public class UILessSwitchLoginCallback extends LoginObserver {
	
	/**
	 * UI-LESS Activity
	 */
	final UILessSwitchLoginActivity activity;
	
	public UILessSwitchLoginCallback(UILessSwitchLoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onSuccess(int resultType, Map<String, String> params,
			JSONObject result) {
		UILessSwitchLoginActivity.sendUserResultFor(activity);
		UILessSwitchLoginActivity.sendFailureResultFor(activity, 
				UILessSwitchLoginActivity.getLifeCycleObserver(activity));
	}

	@Override
	protected void onFailure(int resultType, Map<String, String> params,
			JSONObject result) {
		// resultType is passed straight through as the failure code.
		UILessSwitchLoginActivity.sendFailureResultFor(activity, resultType);
		UILessSwitchLoginActivity.setLifeCycleObserver(activity, 
				UILessSwitchLoginActivity.getLifeCycleObserver(activity));
	}
	
}
