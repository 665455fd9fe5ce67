/*
 * Web bridge for the UI-less SDK. On construction it registers an observer that forwards logout
 * results to the page as LOGOUT_SUCCESS or LOGOUT_FAILED events with an empty JSON object. It also
 * exposes switch_or_link to JavaScript, which opens account switching or linking for the hosting
 * activity.
 */
package com.galnotra.sdk;

import android.app.Activity;

import com.galnotra.sdk.base.js.JSCall;
import com.galnotra.sdk.base.observer.UILessSDKObserver;
import com.galnotra.sdk.special.uiless.LilithUILess;

import org.json.JSONObject;

/**
 * UI-LESS环境下，Javascript接口，主要用于撮合WEB与客户端之间交互
 * 
 */
public class UILessJSBridge extends WebViewBridge {
    
    private final UILessSDKObserver observer = new UILessSDKObserver() {

		@Override  
		public void onLogoutSucceeded() {
			super.onLogoutSucceeded();
			dispatchEvent("LOGOUT_SUCCESS", new JSONObject());
		}

		@Override
		public void onLogoutFailed() {
			super.onLogoutFailed();
			dispatchEvent("LOGOUT_FAILED", new JSONObject());
		}
    	
	};
    
    public UILessJSBridge(Activity activity, LilithSDKWebApi.ILilithWebView lwv) {
        super(activity, lwv);
        // Each bridge instance registers its own observer with the UI-less SDK instance.
        LilithSDK.getInstance(LilithUILess.class).addSDKObserver(observer);
    }
    
    /**
     * 执行切换或关联操作
     */
    @JSCall(name="switch_or_link")  
	public void switchOrLink(JSONObject data, WebViewReceiver receiver) {
		// The request data and receiver are ignored; the call uses the bridge's own activity.
		LilithSDK.getInstance(LilithUILess.class).switchOrLinkAccount(getActivity());
	}
}
