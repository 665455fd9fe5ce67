package com.galnotra.sdk;

import android.app.Activity;

/**
 * 处理账号相关接口，目前提供SDK接口:<br/>
 * <ul>
 * <li>切换／关联账号{@link #switchOrLinkAccount(Activity)}</li>
 * <li>登出Google Games {@link #signOutGoogleGames(SDKRemoteCallback)}</li>
 * <li>是否连接Google Games {@link #isGoogleGamesConnected()}</li>
 * <li>释放快速登录账号{@link #releaseQuickLoginAccount(SDKRemoteCallback)}</li>
 * </ul>
 */
public interface LilithAccountApi {
	
	/**
	 * <P>
	 * [功能简述]<br/>
	 * 关联／切换帐号接口<br/>
	 * </P>
	 * @param activity 当前Activity实例
	 */
	public void switchOrLinkAccount(Activity activity);
	
	/**
	 * <P>
	 * [功能简述]<br/>
	 * 登出Google接口。
	 * </P>
	 * @param callback 回调接口
	 */
	public void signOutGoogleGames(SDKRemoteCallback callback);
	
	/**
	 * <P>
	 * [功能简述]<br/>
	 * Google登录状态查询。
	 * </P>
	 * @return 返回Google登录状态
	 */
	public boolean isGoogleGamesConnected();
	
	/**
	 * <P>
	 * [功能简述]<br/>
	 * 释放快速登录账号。
	 * </P>
	 * @param callback 回调接口
	 */
	public void releaseQuickLoginAccount(SDKRemoteCallback callback);

}
