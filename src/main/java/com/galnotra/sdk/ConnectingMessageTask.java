/*
 * Main-thread task that shows the connecting toast on the switch-or-link activity, reached through
 * the callback's task and parent, just before the app-uid login starts.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.special.uiless.UILessSwitchOrLinkActivity;

/**
 * 显示当前正在尝试登录帐号的弹框
 */
class ConnectingMessageTask implements Runnable {
	
	final AppUidQueryCallback callback;
	
	ConnectingMessageTask(AppUidQueryCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		UILessSwitchOrLinkActivity.showToastFor(callback.task.parent.activity, 
				callback.task.parent.activity.getString(R.string.lilith_sdk_abroad_connecting));
	}
	
}
