/*
 * Receives one page of Facebook friends from a Graph request and starts the lookup of their SDK
 * user ids. A null response or a Graph error ends paging with code -1. A page with no data, or
 * with an empty data array, is reported as a success with no user list. Otherwise the friend ids
 * are joined into one comma-separated parameter, and a FacebookFriendIdsRunnable is posted to the
 * SDK thread handler, which sends it and hands the reply to FacebookFriendIdsCallback. The request
 * and page index are kept so that callback can ask for the following page.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFriendsPageCallback implements GraphRequest.Callback {
    final FacebookLoginManager manager;
    final RemoteCallback callback;
    final int pageIndex;
    final GraphRequest request;

    public FacebookFriendsPageCallback(final FacebookLoginManager manager,
                                       final RemoteCallback callback,
                                       final int pageIndex,
                                       final GraphRequest request){
        this.manager = manager;
        this.callback = callback;
        this.pageIndex = pageIndex;
        this.request = request;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        if(response == null){
            //no result
            if(callback != null){
                Bundle info = new Bundle();
                info.putInt("pageIndex", pageIndex);
                info.putBoolean("hasNext", false);
                try {
                    callback.onResult(false, -1, info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        final FacebookRequestError error = response.getError();
        if(error != null){
            if(callback != null){
                Bundle info = new Bundle();
                info.putInt("pageIndex", pageIndex);
                info.putBoolean("hasNext", false);
                info.putString("errMsg", error.getErrorMessage());
                try {
                    callback.onResult(false, -1, info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // A next-page request exists only while Graph reports more results. In the empty cases
        // below the flag is reported, but no further page is requested from here.
        boolean hasNext = (response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT) != null);

        JSONObject jsonObject = response.getJSONObject();
        if(jsonObject == null || !jsonObject.has("data")){
            if(callback != null){
                Bundle info = new Bundle();
                info.putInt("pageIndex", pageIndex);
                info.putBoolean("hasNext", hasNext);
                try {
                    callback.onResult(true, 0, info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return;
        }
        JSONArray array = jsonObject.optJSONArray("data");

        if(array.length() <= 0){
            if(callback != null){
                Bundle info = new Bundle();
                info.putInt("pageIndex", pageIndex);
                info.putBoolean("hasNext", hasNext);
                try {
                    callback.onResult(true, 0, info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }



        // Entries without an id are skipped. Example: entries with ids 11, 22 and 33 build
        // "11,22,33".
        StringBuilder ids = new StringBuilder();
        JSONObject object;
        for(int i = 0; i < array.length(); i++){
            if((object = array.optJSONObject(i)) == null){
                continue;
            }

            if(object.has("id")){
                ids.append(object.optString("id"));
                if(i < (array.length() - 1)){
                    ids.append(',');
                }
            }
        }


        Map<String, String> params = new HashMap<>();
        // Base parameters are filled first, so fb_ids is put after them and would replace any base
        // value under that key.
        SdkRuntime.getInstance().fillBaseParams(params);
        params.put("fb_ids", ids.toString());

        // The HTTP post runs on the thread manager's handler rather than on the Graph callback
        // thread. The full array is passed so the reply can be matched back to names and emails.
        SdkRuntime.getInstance().getThreadManager().getHandler().post(new FacebookFriendIdsRunnable(this, params, array, hasNext));
    }
}
