/*
 * Account observer for the switch-or-link activity. A success finishes the action and sends a
 * success result. Failure code 114 looks up the pending login stored for the reported login type
 * and, if one is found, opens the third-party dialog with its player_id, pass, type and auth_type
 * added to the SDK base params. Every other failure, and a 114 with no usable params or pending
 * entry, sends a failure result.
 */
package com.galnotra.sdk;

import android.util.Pair;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.special.uiless.UILessSwitchOrLinkActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UILessSwitchOrLinkStrategyCallback extends AccountObserver {
	
	/**
	 * 切换登录窗口
	 */
	final UILessSwitchOrLinkActivity activity;
	
	public UILessSwitchOrLinkStrategyCallback(UILessSwitchOrLinkActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onSuccessWithData(int resultType, Map<String, String> params,
			JSONObject result) {
		UILessSwitchOrLinkActivity.finishActionAlt2For(activity);
		UILessSwitchOrLinkActivity.sendSuccessResultFor(activity);
	}

	@Override
	protected void onFailureWithData(int resultType, Map<String, String> params,
			JSONObject result) {
		UILessSwitchOrLinkActivity.finishActionAlt3For(activity);
		// 错误码114时，取出该登录类型待处理的登录参数
		if (resultType == 114) {
			if (params == null) {
				UILessSwitchOrLinkActivity.sendFailureResultFor(activity, true);
				return;
			}
			LoginType type = LoginType.parseValue(params.containsKey("type") 
					? Integer.parseInt(params.get("type")) : -1, 
							params.containsKey("auth_type") 
							? Integer.parseInt(params.get("auth_type")) : -1);
			Pair<BaseLoginStrategy, Map> sc = UILessSwitchOrLinkActivity
					.getPendingLogins(activity).get(type);
			// A missing entry, or one with a null strategy or param map, ends with the failure
			// flag set to true.
			if (sc == null || sc.first == null || sc.second == null) {
				UILessSwitchOrLinkActivity.sendFailureResultFor(activity, true);
				return;
			}
			Map itemParams = new HashMap();
			SdkRuntime.getInstance().fillBaseParams(itemParams);
			if (sc.second.containsKey("player_id")) {
				itemParams.put("player_id", sc.second.get("player_id"));
			}
			if (sc.second.containsKey("pass")) {
				itemParams.put("pass", sc.second.get("pass"));
			}
			if (sc.second.containsKey("type")) {
				itemParams.put("type", sc.second.get("type"));
			}
			if (sc.second.containsKey("auth_type")) {
				itemParams.put("auth_type", sc.second.get("auth_type"));
			}
			UILessSwitchOrLinkActivity.showThirdPartyDialogFor(activity, itemParams, 
					sc.first);
		}
		// Reached for any code other than 114, and after the dialog is shown for 114, with the
		// flag set to false.
		UILessSwitchOrLinkActivity.sendFailureResultFor(activity, false);
	}
	
}
