/*
 * Lists the members of a group handed in by the caller, lets the user check some and hands their
 * uids to a listener on confirm. The constructor copies the given JSON members into members,
 * skipping null entries and the current user, and MemberAdapter shows them by position. Taps
 * toggle uids in checkedIds. The confirm menu item rejects an empty selection with a toast;
 * otherwise it hides the page and calls the listener with a copy of the uids.
 */
package sh.lilith.lilithchat.pages.group;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.common.page.ListPage;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.session.SessionManager;

/**
 * Picks members of a group (the current user is not listed) to remove from it; confirm needs at
 * least one checked and hands their uids on.
 */
public class SelectGroupMemberListPage extends ListPage {

    public interface OnSelectGroupMemberConfirmClickedListener {
        void onSelectGroupMembers(List<Long> list);
    }

    private final List<JSONObject> members = new ArrayList<>();
    /**
     * A list rather than a set: onItemClick removes a uid before it could add it twice, which
     * keeps uids unique, and the order is the order of checking.
     */
    private final List<Long> checkedIds = new ArrayList<>();
    private final MemberAdapter adapter = new MemberAdapter();
    /**
     * May stay null, in which case confirming only hides the page.
     */
    private OnSelectGroupMemberConfirmClickedListener listener;

    public SelectGroupMemberListPage(PageActivity context, JSONArray groupMembers) {
        super(context);
        setTitle(R.string.lilithchat_sdk_delete);
        inflateMenu(R.menu.lilithchat_sdk_menu_confirm);
        // Needs a current user; the member whose uid matches it is left out, so the user can't
        // select themself.
        long myUid = SessionManager.getInstance().getCurrentUser().uid;
        // A null array gives an empty list; no request is made here, so the page shows exactly
        // what the caller passed.
        for (int i = 0; groupMembers != null && i < groupMembers.length(); i++) {
            JSONObject obj = groupMembers.optJSONObject(i);
            if (obj != null && obj.optLong("uid") != myUid) {
                members.add(obj);
            }
        }
        getListView().setAdapter(adapter);
    }

    public void setOnSelectGroupMembersListener(OnSelectGroupMemberConfirmClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject member = (JSONObject) parent.getItemAtPosition(position);
        if (member == null) {
            return;
        }
        // Boxed, so List.remove(Object) matches by value and reports whether the uid was already
        // checked.
        Long uid = member.optLong("uid");
        if (!checkedIds.remove(uid)) {
            checkedIds.add(uid);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem menuItem) {
        // Returning true marks the item as handled even when nothing was checked and the page
        // stays open.
        if (checkedIds.isEmpty()) {
            ToastHelper.showToast(getString(R.string.lilithchat_sdk_input_is_invalid));
            return true;
        }
        hide(true);
        if (listener != null) {
            // A copy, so later taps on this page can't change the list the listener holds.
            listener.onSelectGroupMembers(new ArrayList<>(checkedIds));
        }
        return true;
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
            // A member without a uid gets id 0.
            return members.get(position).optLong("uid");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only inflation is conditional; the name, avatar, header and check state are set on
            // every bind because rows are recycled.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lilithchat_sdk_page_select_contact_list_item, parent, false);
            }
            JSONObject member = members.get(position);
            long uid = member.optLong("uid");
            String name = member.optString("nickname");
            String avatar = member.optString("avatar_url");
            // channel members carry only the uid; their profile comes from the user cache
            UserBasicInfo info = UserInfoCache.getInstance().getUserInfo(uid);
            if (info != null) {
                name = name.isEmpty() ? info.nickname : name;
                avatar = avatar.isEmpty() ? info.avatarUrl : avatar;
            }
            // The header is hidden on every bind, while the check box stays visible and mirrors
            // checkedIds.
            convertView.findViewById(R.id.lilithchat_sdk_tv_contact_item_header).setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_contact_name)).setText(name.isEmpty() ? String.valueOf(uid) : name);
            GlideImageHelper.loadImage((ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_contact_avatar), avatar, R.drawable.lilithchat_sdk_user_default_avatar);
            ((CheckBox) convertView.findViewById(R.id.lilithchat_sdk_cb_select_contact)).setChecked(checkedIds.contains(uid));
            return convertView;
        }
    }
}
