/*
 * Lets the user check friends from their friend list and hands the chosen members to a listener on
 * confirm. The constructor turns null id lists into empty ones and starts loadContacts. Its
 * callback either feeds setContacts, which builds sorted MemberItem rows, or shows the error
 * state. Taps toggle uids in checkedIds, which ContactAdapter reads back to draw the check boxes,
 * and fixed uids ignore taps. The confirm menu item calls getSelectedMembers; when that returns a
 * list, the page hides and then calls the listener with it.
 */
package sh.lilith.lilithchat.pages.group;

import android.text.TextUtils;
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
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.common.page.ListPage;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.lib.util.PinyinUtil;
import sh.lilith.lilithchat.pojo.MemberItem;
import sh.lilith.lilithchat.pojo.MemberItemComparator;
import sh.lilith.lilithchat.session.SessionManager;

/**
 * Picks friends (A-Z) for a new group chat or a channel. Friends in excludedIds are left out; those
 * in fixedIds are shown checked, can't be unchecked and are always in the result. Confirm needs at
 * least minCount friends checked besides the fixed ones.
 */
public class SelectContactListPage extends ListPage {

    public interface OnSelectContactConfirmClickedListener {
        void onConfirmClicked(List<MemberItem> members);
    }

    /**
     * Counted against tapped friends only, since fixed ones never enter checkedIds; minCount 1
     * with two fixed friends still needs one tap.
     */
    private final int minCount;
    private final List<Long> excludedIds;
    private final List<Long> fixedIds;
    private final List<MemberItem> contacts = new ArrayList<>();
    /**
     * A LinkedHashSet keeps uids unique and in the order they were first checked, which becomes
     * the order of the result; unchecking and rechecking moves a uid to the end.
     */
    private final Set<Long> checkedIds = new LinkedHashSet<>();
    private final ContactAdapter adapter = new ContactAdapter();
    /**
     * May stay null, in which case confirming only hides the page.
     */
    private OnSelectContactConfirmClickedListener listener;

    public SelectContactListPage(PageActivity context, boolean createGroup, int minCount) {
        this(context, createGroup, minCount, null, null);
    }

    public SelectContactListPage(PageActivity context, boolean createGroup, int minCount, List<Long> excludedIds) {
        this(context, createGroup, minCount, excludedIds, null);
    }

    public SelectContactListPage(PageActivity context, boolean createGroup, int minCount, List<Long> excludedIds, List<Long> fixedIds) {
        super(context);
        this.minCount = minCount;
        // Null lists become empty ones, so the later contains calls need no null checks.
        this.excludedIds = excludedIds != null ? excludedIds : Collections.<Long>emptyList();
        this.fixedIds = fixedIds != null ? fixedIds : Collections.<Long>emptyList();
        setTitle(createGroup ? R.string.lilithchat_sdk_create_group_chat : R.string.lilithchat_sdk_add);
        inflateMenu(R.menu.lilithchat_sdk_menu_confirm);
        getListView().setAdapter(adapter);
        // The friend list is requested as soon as the page is built; the listener is read only on
        // confirm, so setting it afterwards is enough.
        loadContacts();
    }

    public void setOnConfirmClickedListener(OnSelectContactConfirmClickedListener listener) {
        this.listener = listener;
    }

    private void loadContacts() {
        showLoading();
        // Uses the current session user's uid, so a current user must be set before this page is
        // created.
        ApiRequests.fetchFriendList(SessionManager.getInstance().getCurrentUser().uid, false, false, new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject json, boolean fromCache, int expireAt, int errCode, String msg) {
                // On error the earlier contacts stay and the error state is shown; on success the
                // content is shown only after setContacts has filled the list.
                if (errCode != 0 || json == null) {
                    showError();
                    return;
                }
                setContacts(json.optJSONArray("list"));
                showContent();
            }
        });
    }

    /**
     * Rebuilds contacts from a friends array, and a null array yields an empty list. Checked uids
     * are kept, even for friends no longer listed.
     */
    void setContacts(JSONArray list) {
        contacts.clear();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject obj = list.optJSONObject(i);
            String nickname = obj.optString("nickname");
            // Friends without a nickname are skipped, which also guarantees that charAt(0) below
            // has a character to read.
            if (TextUtils.isEmpty(nickname) || excludedIds.contains(obj.optLong("uid"))) {
                continue;
            }
            MemberItem item = new MemberItem();
            item.uid = obj.optLong("uid");
            item.nickname = nickname;
            item.avatarUrl = obj.optString("avatar_url");
            item.avatarFrameUrl = obj.optString("avatar_frame_url");
            item.signature = obj.optString("signature");
            char initial = PinyinUtil.getInitial(nickname.charAt(0));
            // Any initial outside 'A' to 'Z' is grouped under '#'.
            item.initial = initial >= 'A' && initial <= 'Z' ? initial : '#';
            contacts.add(item);
        }
        // The adapter's section headers rely on this sort keeping friends with the same initial
        // next to each other.
        Collections.sort(contacts, new MemberItemComparator());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MemberItem item = (MemberItem) parent.getItemAtPosition(position);
        // Null rows and fixed friends ignore taps, so fixed uids never enter checkedIds.
        if (item == null || fixedIds.contains(item.uid)) {
            return;
        }
        // Set.remove reports whether the uid was there, so this one call both unchecks a checked
        // friend and decides whether to check an unchecked one.
        if (!checkedIds.remove(item.uid)) {
            checkedIds.add(item.uid);
        }
        // Redraws every row, since only getView reflects checkedIds.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem menuItem) {
        List<MemberItem> selected = getSelectedMembers();
        if (selected == null) {
            ToastHelper.showToast(getString(R.string.lilithchat_sdk_input_is_invalid));
            // Returning true marks the item as handled in both branches; an invalid selection
            // leaves the page open with a toast.
            return true;
        }
        // The page hides before the listener runs.
        hide(true);
        if (listener != null) {
            listener.onConfirmClicked(selected);
        }
        return true;
    }

    /**
     * The fixed members, then the checked ones; null when fewer than minCount are checked.
     */
    List<MemberItem> getSelectedMembers() {
        // Example: minCount 2, fixedIds [1] and checks on 5 then 7 give [friend 1, friend 5,
        // friend 7]; with only 5 checked the result is null.
        if (checkedIds.size() < minCount) {
            return null;
        }
        List<MemberItem> result = new ArrayList<>();
        for (Long uid : fixedIds) {
            MemberItem item = find(uid);
            // A fixed uid missing from contacts, such as one that is also excluded or is not a
            // friend, gets a bare MemberItem holding only its uid.
            if (item == null) {
                item = new MemberItem();
                item.uid = uid;
            }
            result.add(item);
        }
        for (Long uid : checkedIds) {
            result.add(find(uid));
        }
        return result;
    }

    /**
     * Linear scan by uid that returns the first match, or null.
     */
    private MemberItem find(long uid) {
        for (MemberItem item : contacts) {
            if (item.uid == uid) {
                return item;
            }
        }
        return null;
    }

    private class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return contacts.get(position).uid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows carry the previous row's header and check state, so every field below
            // is set again on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lilithchat_sdk_page_select_contact_list_item, parent, false);
            }
            MemberItem item = contacts.get(position);
            TextView header = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_contact_item_header);
            // the letter heads the first row of its section
            boolean first = position == 0 || contacts.get(position - 1).initial != item.initial;
            // Example: initials A, A, B put headers on rows 0 and 2 only.
            header.setVisibility(first ? View.VISIBLE : View.GONE);
            header.setText(String.valueOf(item.initial));
            ((TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_contact_name)).setText(item.nickname);
            GlideImageHelper.loadImage((ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_contact_avatar), item.avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.lilithchat_sdk_cb_select_contact);
            // Fixed friends always show as checked even though checkedIds never holds them, and
            // their box is disabled.
            checkBox.setChecked(fixedIds.contains(item.uid) || checkedIds.contains(item.uid));
            checkBox.setEnabled(!fixedIds.contains(item.uid));
            return convertView;
        }
    }
}
