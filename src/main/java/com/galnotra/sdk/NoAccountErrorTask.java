/*
 * Main-thread task run when the app-uid lookup finds no account. It first runs the activity's
 * finishActionAlt4For step, then fills the no-account message with the provider name. It shows a
 * cancellable confirm dialog unless the activity is finishing.
 */
package com.galnotra.sdk;

import android.app.AlertDialog;

import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.special.uiless.UILessSwitchOrLinkActivity;

/**
 * 未查询到结果回调任务
 */
class NoAccountErrorTask implements Runnable {
	
	final AppUidQueryCallback callback;
	
	NoAccountErrorTask(AppUidQueryCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		// 关闭dialog
		UILessSwitchOrLinkActivity.finishActionAlt4For(callback.task.parent.activity);
		// 提示该第三方账号未关联
		String format = callback.task.parent.activity.getResources().getString(
				R.string.lilith_sdk_sp_uiless_switch_or_link_third_no_account_err);
		// The default is Facebook, so a login type outside the four cases still yields a name;
		// e.g. a Google login formats the string with "Google".
		String title = "Facebook";
		switch (callback.task.parent.loginType) {
        case TYPE_FACEBOOK_LOGIN:
        	title = "Facebook";
            break;
        case TYPE_GOOGLE_LOGIN:
        	title = "Google";
            break;
        case TYPE_LINE_LOGIN:
        	title = "Line";
            break;
        case TYPE_TWITTER_LOGIN:
        	title = "Twitter";
            break;
		}
		format = String.format(format, title);
		AlertDialog.Builder builder = ResourceUtil.createAlertDialogBuilder(callback.task.parent.activity);
		AlertDialog errDlg = builder.setCancelable(true).setMessage(format)
				.setNegativeButton(R.string.lilith_sdk_abroad_common_confirm, 
						new NoAccountDismissListener(this)).create();
		errDlg.setCanceledOnTouchOutside(true);
		ResourceUtil.addShowListener(errDlg, null);
		// show() is checked against isFinishing and wrapped in a catch because showing a dialog
		// for a finishing or destroyed activity can throw; the failure is only logged.
		try {
			if (!callback.task.parent.activity.isFinishing()) {
				errDlg.show();
			}
		} catch (Exception e) {
			LogUtils.w("UILessSwitchOrLinkActivity", "warning:", e);
		}
	}
	
}
