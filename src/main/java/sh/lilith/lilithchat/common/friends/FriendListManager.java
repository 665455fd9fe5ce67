package sh.lilith.lilithchat.common.friends;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.pojo.ContactItem;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.session.SessionManager;

/**
 * The current user's blacklist: the users messages may not be sent to. It is filled from
 * /whmp/blacklist.list (through the response cache) or set by the blacklist page.
 */
public class FriendListManager {
    private static final FriendListManager instance = new FriendListManager();

    private volatile List<ContactItem> items = new ArrayList<>();

    public static FriendListManager getInstance() {
        return instance;
    }

    public List<ContactItem> getItems() {
        return items;
    }

    public void setItems(List<ContactItem> items) {
        this.items = new ArrayList<>(items);
    }

    public boolean containsItem(long uid) {
        for (ContactItem item : items) {
            if (item.uid == uid) {
                return true;
            }
        }
        return false;
    }

    public void refresh(boolean force) {
        refreshWithCallback(force, null);
    }

    /**
     * The callback gets the response after the list is updated from it; a failed fetch keeps the
     * list as it was. Without a logged-in user nothing is fetched.
     */
    public void refreshWithCallback(boolean force, final JsonResponseCallback<JSONObject> callback) {
        UserInfo2 user = SessionManager.getInstance().getCurrentUser();
        if (user == null || user.uid <= 0) {
            return;
        }
        ApiRequests.fetchBlacklist(user.uid, force, new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject data, boolean fromCache, int expireTime, int errCode, String errMsg) {
                if (errCode == 0 && data != null) {
                    List<ContactItem> list = new ArrayList<>();
                    JSONArray array = data.optJSONArray("list");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject entry = array.optJSONObject(i);
                        if (entry != null) {
                            ContactItem item = new ContactItem();
                            item.uid = entry.optLong("uid");
                            item.nickname = entry.optString("nickname");
                            item.avatarUrl = entry.optString("avatar_url");
                            list.add(item);
                        }
                    }
                    items = list;
                }
                if (callback != null) {
                    callback.onResponse(data, fromCache, expireTime, errCode, errMsg);
                }
            }
        });
    }
}
