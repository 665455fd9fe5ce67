/*
 * Shows a read-only list of everyone in a group or channel, fetched once when the page is built.
 * newInstance stores the target id and message type in the page bundle and then starts
 * loadMembers, which picks the channel request for type 5 and the group packet for any other type.
 * Both callbacks reduce their reply to a JSON array, or to null on any error, and pass it to
 * setMembers. setMembers swaps the array into members and refreshes MemberAdapter, or shows the
 * error state. Rows take names and avatars from the reply, then from the user info cache, and
 * finally fall back to the uid.
 */
package sh.lilith.lilithchat.pages.group;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.page.ListPage;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

/**
 * All members of a group (/whmp/group.members) or, for msgType 5, of a channel
 * (/whmp/channel.memList), for when the chat info grid shows only the first ones.
 */
public class GroupMemberListPage extends ListPage {
    private static final String PARAM_TARGET_ID = "param_target_id";
    private static final String PARAM_MSG_TYPE = "param_msg_type";

    /**
     * Raw member objects in server order, which MemberAdapter reads by position; they are changed
     * only inside the runnable that setMembers posts.
     */
    private final List<JSONObject> members = new ArrayList<>();
    private final MemberAdapter adapter = new MemberAdapter();

    public static GroupMemberListPage newInstance(PageActivity context, long targetId, int msgType) {
        GroupMemberListPage page = new GroupMemberListPage(context);
        // Both values must be in the bundle before loadMembers runs, because it reads them back
        // from there rather than taking parameters.
        page.getBundle().putLong(PARAM_TARGET_ID, targetId);
        page.getBundle().putInt(PARAM_MSG_TYPE, msgType);
        // Loading starts right away, so the page is in its loading state from creation on and the
        // caller needs no extra call.
        page.loadMembers();
        return page;
    }

    private GroupMemberListPage(PageActivity context) {
        super(context);
        setTitle(R.string.lilithchat_sdk_group_members);
        getListView().setAdapter(adapter);
    }

    private void loadMembers() {
        // The loading state stays until setMembers shows either the content or the error.
        showLoading();
        long targetId = getBundle().getLong(PARAM_TARGET_ID);
        // The two requests name their arrays differently: "members" for channels and "list" for
        // groups.
        if (getBundle().getInt(PARAM_MSG_TYPE) == 5) {
            ApiRequests.fetchChannelMembers(targetId, false, new JsonResponseCallback<JSONObject>() {
                @Override
                public void onResponse(JSONObject json, boolean fromCache, int expireAt, int errCode, String msg) {
                    // A nonzero errCode or a null body becomes null, and setMembers turns that
                    // into the error state; a reply without a members array does the same.
                    setMembers(errCode == 0 && json != null ? json.optJSONArray("members") : null);
                }
            });
        } else {
            // The body is built by hand, e.g. targetId 42 gives {"group_id": 42}; the id is a
            // long, so it needs no quoting.
            HttpTransport.postPacket("/whmp/group.members", "{\"group_id\": " + targetId + "}", new ResponseCallback() {
                @Override
                public void onResult(JSONObject json, int code, String msg) {
                    setMembers(code == 0 && json != null ? json.optJSONArray("list") : null);
                }
            });
        }
    }

    private void setMembers(final JSONArray list) {
        // The update is posted instead of applied inside the network callback, so members, the
        // adapter and the view state all change together in one posted step.
        post(new Runnable() {
            @Override
            public void run() {
                if (list == null) {
                    showError();
                    return;
                }
                // Clearing first makes a reload replace the list instead of appending to it; an
                // empty array leaves an empty list and still shows the content.
                members.clear();
                for (int i = 0; i < list.length(); i++) {
                    members.add(list.optJSONObject(i));
                }
                adapter.notifyDataSetChanged();
                showContent();
            }
        });
    }

    /**
     * Tapping a member does nothing on this page.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            // optLong gives 0 for a member without a uid, so such rows share id 0.
            return members.get(position).optLong("uid");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The header and check box are hidden only when a row is inflated; recycled rows stay
            // hidden because nothing here shows them again.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lilithchat_sdk_page_select_contact_list_item, parent, false);
                convertView.findViewById(R.id.lilithchat_sdk_tv_contact_item_header).setVisibility(View.GONE);
                convertView.findViewById(R.id.lilithchat_sdk_cb_select_contact).setVisibility(View.GONE);
            }
            JSONObject member = members.get(position);
            long uid = member.optLong("uid");
            String name = member.optString("nickname");
            String avatar = member.optString("avatar_url");
            // Reply fields win, and the cache fills only a nickname or avatar that the reply left
            // empty, e.g. a member sent with just a uid. If the name is still null or empty, the
            // row shows the uid, e.g. "1001".
            UserBasicInfo info = UserInfoCache.getInstance().getUserInfo(uid);
            if (info != null) {
                name = name.isEmpty() ? info.nickname : name;
                avatar = avatar.isEmpty() ? info.avatarUrl : avatar;
            }
            ((TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_contact_name)).setText(name == null || name.isEmpty() ? String.valueOf(uid) : name);
            // An empty avatar URL is passed on as is, together with the default avatar drawable.
            GlideImageHelper.loadImage((ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_contact_avatar), avatar, R.drawable.lilithchat_sdk_user_default_avatar);
            return convertView;
        }
    }
}
