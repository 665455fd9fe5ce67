/*
 * Handles the server reply that maps one page of Facebook friend ids to SDK user ids, and reports
 * the matches to the page's RemoteCallback as ThirdPartyUserInfo records. The page data, page
 * index and callback come from FacebookFriendIdsRunnable and its FacebookFriendsPageCallback. A
 * page's result is delivered before the next page is requested, and any failure reports hasNext
 * false and stops paging.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.model.ThirdPartyUserInfo;
import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

class FacebookFriendIdsCallback implements HttpRequestEngine.ResponseCallback {
    final FacebookFriendIdsRunnable outer;

    FacebookFriendIdsCallback(final FacebookFriendIdsRunnable outer){
        this.outer = outer;
    }

    @Override
    public void onSuccess(int status_code, String respData, Bundle extras) {
        final HttpRequestEngine.ApiResponse response1 = HttpRequestEngine.ApiResponse.parse(respData);
        // parse may return null for a bad body. That case is reported through onError.
        if(response1 == null){
            onError(status_code, null, extras);
            return;
        }
        if(response1.isSuccess()){
            final ArrayList<ThirdPartyUserInfo> userInfos = new ArrayList<>();
            final JSONObject ret = response1.getJson();
            String key;
            JSONObject object;
            if(ret != null){
                // Walks this page's Graph friends rather than the server reply, using ret as a
                // lookup keyed by Facebook id, and drops friends whose id is not in it. Example:
                // friends with ids 11 and 22 and a reply {"11": 905} give one record with open id
                // "905" and an avatar URL built from 11.
                for(int i = 0; i < outer.friendsArray.length(); i++){
                    if((object = outer.friendsArray.optJSONObject(i)) == null){
                        continue;
                    }
                    if(object.has("id")){
                        if((key = object.optString("id")) != null && ret.has(key)){
                            ThirdPartyUserInfo info = new ThirdPartyUserInfo();
                            // optLong yields 0 when the value is not a number, so the open id
                            // becomes "0" in that case.
                            info.setOpenId(String.valueOf(ret.optLong(key)));
                            info.setName(object.optString("name"));
                            info.setAvatarUrl(String.format(Locale.US,"https://graph.facebook.com/%s/picture", key));
                            info.setEmail(object.optString("email"));
                            String gender = object.optString("gender");
                            // Gender codes: male is 2, female is 1, and anything else, including a
                            // missing field, is 0. The match is exact and case-sensitive.
                            if("male".equals(gender)){
                                info.setGender(2);
                            } else if("female".equals(gender)){
                                info.setGender(1);
                            } else {
                                info.setGender(0);
                            }
                            userInfos.add(info);
                        }
                    }
                }
            }

            if(outer.outer.callback != null){
                Bundle info = new Bundle();
                info.putInt("pageIndex", outer.outer.pageIndex);
                info.putBoolean("hasNext", outer.hasNext);
                info.putSerializable("userInfoList", userInfos);
                try {
                    // Exceptions from the caller's callback are caught here so they cannot stop
                    // the next-page request below.
                    outer.outer.callback.onResult(true, 0, info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(outer.hasNext){
               // Requests page pageIndex+1 with the original GraphRequest and the same callback,
               // so the chain goes on until a page has no next-page request or a step fails.
               FacebookLoginManager.requestFriendsPage(outer.outer.manager, outer.outer.request, outer.outer.pageIndex+1, outer.outer.callback);
            }
        } else {
            if(outer.outer.callback != null){
                Bundle info = new Bundle();
                info.putInt("pageIndex", outer.outer.pageIndex);
                info.putBoolean("hasNext", false);
                info.putString("errMsg", response1.getMessage());
                try {
                    outer.outer.callback.onResult(false, response1.getCode(), info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onError(int status_code, Exception e, Bundle extras) {
        if(outer.outer.callback != null){
            Bundle info = new Bundle();
            info.putInt("pageIndex", outer.outer.pageIndex);
            info.putBoolean("hasNext", false);

            // When onSuccess routes an unparsable body here, e is null and no errMsg is set.
            if(e != null){
                info.putString("errMsg", e.getLocalizedMessage());
            }
            try {
                outer.outer.callback.onResult(false, -2, info);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
