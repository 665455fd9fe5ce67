/*
 * Posts one page's Facebook friend ids to the SDK server's id-lookup endpoint when run. It carries
 * the page's Graph entries and next-page flag so FacebookFriendIdsCallback can match the reply
 * back to friends and continue paging.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONArray;

class FacebookFriendIdsRunnable implements Runnable {
    final FacebookFriendsPageCallback outer;
    final Map params;
    final JSONArray friendsArray;
    final boolean hasNext;

    FacebookFriendIdsRunnable(final FacebookFriendsPageCallback outer,
                              final Map params,
                              final JSONArray friendsArray,
                              final boolean hasNext){
        this.outer = outer;
        this.params = params;
        this.friendsArray = friendsArray;
        this.hasNext = hasNext;
    }

    @Override
    public void run() {
        SdkRuntime.getInstance().getHttpsEngine().postToDefaultHostLegacy(
                "/api/sdk/relation/get_ids_by_fbids", params, new FacebookFriendIdsCallback(this));
    }
}
