/*
 * Confirm button of the switch-login dialog. It dismisses the dialog, shows the connecting message
 * on the switch-or-link activity, then starts a login through handler 0 with the stored params and
 * strategy.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.special.uiless.UILessSwitchOrLinkActivity;

import java.util.Map;

/**
 * 切换登录确定按钮
 */
public class SwitchLinkConfirmListener implements DialogInterface.OnClickListener {
	
	final UILessSwitchOrLinkActivity activity;
	
	final Map params;
	
	final BaseLoginStrategy strategy;
	
	public SwitchLinkConfirmListener(UILessSwitchOrLinkActivity activity, 
			Map params, BaseLoginStrategy strategy) {
		this.activity = activity;
		this.params = params;
		this.strategy = strategy;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 关闭对话框
		if (dialog != null) {
			dialog.dismiss();
		}
		// 显示等待对话框
		UILessSwitchOrLinkActivity.showMessageFor(activity, 
				activity.getString(R.string.lilith_sdk_abroad_connecting));
		// 登录操作
		((LoginHandler)SdkRuntime.getInstance().
				getHandler(0)).login(params, null, strategy);
	}
	
}
