/*
 * Does the Facebook-specific work that other SDK code reaches through invoke by method name: an
 * after-login app-requests lookup, a profile lookup, permission checks and a paged friends query.
 * Tokens come either from the Facebook SDK's current AccessToken or from the stored third-party
 * record of the signed-in user. Network work is either posted to the SDK worker handler as a
 * runnable or run as an asynchronous GraphRequest, and results return through the given callbacks.
 * ResultState and the static accessors expose the state field and executeFriendsPage to other
 * classes.
 */
package com.galnotra.sdk.base.strategy.login.facebook;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.galnotra.sdk.AccountDatabaseHelper;
import com.galnotra.sdk.BaseManager;
import com.galnotra.sdk.FacebookAppRequestsRunnable;
import com.galnotra.sdk.FacebookFriendsPageCallback;
import com.galnotra.sdk.FacebookProfileRequestRunnable;
import com.galnotra.sdk.FacebookTokenCallback;
import com.galnotra.sdk.GoogleClient;
import com.galnotra.sdk.RemoteCallback;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.ThirdPartyLoginInfo;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.base.model.ThirdPartyUserInfo;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FacebookLoginManager extends BaseManager {
	private static final String TAG = "FacebookLoginManager";
    /**
     * Starts null and is replaced only through the static setState accessor.
     */
    private ResultState state;
	public FacebookLoginManager() {
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Arguments are cast without checks, so each name needs args[0] of the expected type. An
	 * unknown name returns null, and isFacebookContainsPermission returns a boxed Boolean.
	 */
	@Override
	public Object invoke(String methodName, Object... args) {
		if ("doAfterLogin".equals(methodName)) {
            doAfterLogin();
            return null;
		} else if ("acquireThirdPartyInfo".equals(methodName)) {
            acquireThirdPartyInfo((GoogleClient)args[0]);
            return null;
		} else if ("isFacebookContainsPermission".equals(methodName)) {
            return hasPermission((String)args[0]);
		} else if ("queryFriends".equals(methodName)) {
			queryFriends((RemoteCallback)args[0]);
			return null;
		}
		return null;
    }

    private void doAfterLogin() {
        UserSessionManager manager = (UserSessionManager)
                SdkRuntime.getInstance().getManager(0);

        AccountDatabaseHelper helper = (AccountDatabaseHelper) SdkRuntime.getInstance().getDBHelper(0);
        ThirdPartyLoginInfo thirdPartyInfo = helper.findThirdParty(manager.getUser(),  LoginType.TYPE_FACEBOOK_LOGIN);

        // Only a stored Facebook record with a non-empty token triggers the request; the token
        // comes from the database, not from the current AccessToken.
        if (thirdPartyInfo == null || TextUtils.isEmpty(thirdPartyInfo.getToken())) {
            return;
        }

        Map<String, String> requestParam = new HashMap<String, String>();
        requestParam.put("token", thirdPartyInfo.getToken());

        FacebookTokenCallback callback = new FacebookTokenCallback(this);
        SdkRuntime.getInstance().getThreadManager().getWorkerHandler().post(new FacebookAppRequestsRunnable(this, requestParam, callback));

    }

    /**
     * The live AccessToken is preferred. An exception from the SDK is swallowed and, like a
     * missing value, falls back to the stored record. As a result, openId and token always come
     * from one source before the profile request is posted.
     */
    private void acquireThirdPartyInfo( final GoogleClient callback) {
        String openId = null;
        String token = null;
        try {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                openId = accessToken.getUserId();
                token = accessToken.getToken();
            }
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(token)) {
            UserSessionManager manager = (UserSessionManager)
                    SdkRuntime.getInstance().getManager(0);

            AccountDatabaseHelper helper = (AccountDatabaseHelper) SdkRuntime.getInstance().getDBHelper(0);
            ThirdPartyLoginInfo thirdPartyInfo = helper.findThirdParty(manager.getUser(),  LoginType.TYPE_FACEBOOK_LOGIN);

            if (thirdPartyInfo != null) {
                openId = thirdPartyInfo.getOpenId();
                token = thirdPartyInfo.getToken();
            }
        }

        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(token)) {
            if (callback != null) {
                // Failure code 40 with null data is reported synchronously on the calling thread.
                callback.onCallback(false, 40, null);
            }
            return;
        }

        ThirdPartyUserInfo info = new ThirdPartyUserInfo();
        info.setOpenId(openId);
        info.setAccessToken(token);
        Map<String, String> requestParam = new HashMap<String, String>();
        requestParam.put("fields", "name,picture,email,gender");
        requestParam.put("access_token", token);
        // The runnable also receives a ThirdPartyUserInfo that is prefilled with the chosen open
        // id and token.
        FacebookProfileRequestRunnable runnable = new FacebookProfileRequestRunnable(this, requestParam, info, callback);
        SdkRuntime.getInstance().getThreadManager().getWorkerHandler().post(runnable);
    }

    /**
     * Returns false for a null name, no current token or no permission set; otherwise it does an
     * exact, case-sensitive set lookup.
     */
    private boolean hasPermission(String permission) {
        if (permission == null) {
            return false;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            return false;
        }

        Set<String> permissions = accessToken.getPermissions();
        if (permissions == null) {
            return false;
        }
        return permissions.contains(permission);
    }

    void queryFriends(RemoteCallback remoteCallback){
        // The callback is null here because executeFriendsPage installs its own callback per page;
        // page numbering starts at 0.
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                null
        );
        executeFriendsPage(request, 0, remoteCallback);
	}

    /**
     * A null request ends paging: the callback gets success with hasNext false and the index it
     * was given, and a RemoteException from it is only printed.
     */
    private void executeFriendsPage(GraphRequest request, final int pageIndex, final RemoteCallback remoteCallback) {
        if (request == null) {
            if (remoteCallback != null) {
                Bundle output = new Bundle();
                output.putInt("pageIndex", pageIndex);
                output.putBoolean("hasNext", false);

                try {
                    remoteCallback.onResult(true, 0, output);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        } else {
            Bundle params = new Bundle();
            // Each page asks for at most 25 friends with these fields; the page callback is given
            // this manager, the index and its own request.
            params.putString("fields", "id,name,email,gender");
            params.putInt("limit", 25);
            request.setParameters(params);

            request.setCallback(new FacebookFriendsPageCallback(this, remoteCallback, pageIndex, request));
            request.executeAsync();
        }
    }

    /**
     * A validity flag and error code that start as false and -1. Writes and copies lock on the
     * instance, so copy returns both values from a single update.
     */
    public static final class ResultState {
        private boolean valid = false;
        private int errorCode = -1;

        public ResultState() {

        }

        /**
         * Static entry for other classes, since the instance setter is private; state must be
         * non-null.
         */
        public static void setState(ResultState state, boolean valid, int errorCode) {
            state.setState(valid, errorCode);
        }

        private synchronized void setState(boolean valid, int errorCode) {
            this.valid = valid;
            this.errorCode = errorCode;
        }

        private synchronized ResultState copy() {
            ResultState state = new ResultState();
            state.errorCode = errorCode;
            state.valid = valid;
            return state;
        }
    }
    

    // Accessors for FacebookTokenCallback and FacebookFriendIdsCallback.
    public static ResultState getState(FacebookLoginManager manager) {
        return manager.state;
    }

    public static void setState(FacebookLoginManager manager, ResultState state) {
        manager.state = state;
    }

    /**
     * Lets other classes continue paging with a given request and index; a null request ends
     * paging.
     */
    public static void requestFriendsPage(FacebookLoginManager manager, GraphRequest request, int pageIndex,
                                          RemoteCallback callback) {
        manager.executeFriendsPage(request, pageIndex, callback);
    }
}
