/*
 * Runnable posted on the SDK worker handler that posts the query params to the app-uid lookup
 * endpoint on the default host. The reply goes through a RequestDispatcher wrapping an
 * AppUidQueryCallback, which reads the parent, params and strategy kept here.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;

import java.util.Map;

/**
 * 查询当前appUid的任务调度
 */
class AppUidQueryTask implements Runnable {
	
	/**
	 * 所属的登录结果回调
	 */
	final LoginResultCallback2 parent;
	
	/**
	 * 查询参数
	 */
	final Map queryParams;
	
	/**
	 * 原始参数
	 */
	final Map originalParams;
	
	/**
	 * 策略
	 */
	final BaseLoginStrategy strategy;
	
	AppUidQueryTask(LoginResultCallback2 parent, Map queryParams, 
			Map originalParams, BaseLoginStrategy strategy) {
		this.parent = parent;
		this.queryParams = queryParams;
		this.originalParams = originalParams;
		this.strategy = strategy;
	}

	@Override
	public void run() {
		// query server appUid status
		AppUidQueryCallback appUidCallback = new AppUidQueryCallback(this);
		// post to server
		String url = "/api/sdk/account/query_appuid";
		// The same url and params are also given to the dispatcher, together with the server port.
		SdkRuntime.getInstance().getHttpsEngine().postToDefaultHostLegacy(url, queryParams, 
				new RequestDispatcher(appUidCallback, ActionRegistry.ApiConstants.getServerPort(), url, queryParams));
	}
	
}
