/*
 * Adapter that turns a page of ThirdPartyUserInfo entries into FbFriend entries built from each
 * one's open id and name, then calls onFbFriendsQueried.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.model.FbFriend;
import com.galnotra.sdk.base.model.ThirdPartyUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the Facebook friends who play the game, as FbFriend entries for the game.
 */
public abstract class FbFriendQueryListener extends LilithSDKInterface.QueryFriendsCallback {

    public abstract void onFbFriendsQueried(boolean isSuccess, int errorCode, String errorMessage, boolean friendInstalled,
                                            boolean hasNext, List<FbFriend> friends);

    @Override
    public void onCallback(boolean success, int code, ArrayList<ThirdPartyUserInfo> list, int pageIndex, boolean hasNext) {
        // A null list and null entries are skipped, so the game always gets a list, possibly
        // empty, never null.
        List<FbFriend> friends = new ArrayList<FbFriend>();
        if (list != null) {
            for (ThirdPartyUserInfo info : list) {
                if (info != null) {
                    friends.add(new FbFriend(info.getOpenId(), info.getName()));
                }
            }
        }
        // The error message is always null here, and friendInstalled only means the page had at
        // least one entry; pageIndex is dropped.
        onFbFriendsQueried(success, code, null, !friends.isEmpty(), hasNext, friends);
    }
}
