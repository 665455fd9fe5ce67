/*
 * Shows the members of one group, leaving out the current user, in letter sections so one can be
 * picked, with an @all header row added for some users. onShow picks a loader by message type:
 * type 5 reads channel members through ApiRequests and names through UserInfoCache, while any
 * other type posts group.members and atall.config requests. Each loader refills the shared members
 * list, gives the side bar its letters, sorts the list and refreshes MemberAdapter. The side bar
 * and a floating section title follow those letters, and a tap reports the choice through
 * ItemSelectListener and closes the page.
 */
package sh.lilith.lilithchat.pages.command;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.page.ToolbarStatePage;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.ui.OverScrollListView;
import sh.lilith.lilithchat.lib.ui.SideBar;
import sh.lilith.lilithchat.lib.util.PinyinUtil;
import sh.lilith.lilithchat.pojo.GroupMemberItem;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

@InsertPageLayoutByName(
        parent = "lilithchat_sdk_layout_content_container",
        value = "lilithchat_sdk_page_at_group_member_list")
public class AtGroupMemberPage extends ToolbarStatePage {

    private static final String EXTRA_GROUP_ID = AtGroupMemberPage.class.getName() + "_group_id";
    private static final String EXTRA_MSG_TYPE = AtGroupMemberPage.class.getName() + "_msg_type";

    public interface ItemSelectListener {
        void onSelectGroupMember(GroupMemberItem item, int msgCode);

        void onSelectAtAll();
    }

    @InjectViewByName("lilithchat_sdk_lv_group_member_list")
    private OverScrollListView memberList;

    @InjectViewByName("lilithchat_sdk_alphabetical_index_bar")
    private SideBar indexBar;

    @InjectViewByName("lilithchat_sdk_tv_zoomed_in_letter_float_layer")
    private TextView letterOverlay;

    @InjectViewByName("lilithchat_sdk_title_layout")
    private LinearLayout titleLayout;

    @InjectViewByName("lilithchat_sdk_tv_title")
    private TextView titleText;

    /**
     * The adapter's backing list. It is created in the constructor and only cleared and refilled
     * inside the load callbacks, which sort it before notifying the adapter.
     */
    private List<GroupMemberItem> members;
    private MemberAdapter adapter;
    private ItemSelectListener selectListener;

    private boolean atAllAdded;
    private int atAllTimesPerDay;
    private int atAllUsed;

    /**
     * targetId is stored as the group id for every request. msgType decides in onShow which loader
     * runs.
     */
    public static AtGroupMemberPage newInstance(PageActivity activity, long targetId, int msgType) {
        AtGroupMemberPage contactPage = new AtGroupMemberPage(activity);
        Bundle args = contactPage.getBundle();
        args.putLong(EXTRA_GROUP_ID, targetId);
        args.putInt(EXTRA_MSG_TYPE, msgType);
        return contactPage;
    }

    /**
     * The injected views are used here, so they must already be bound when super returns. The
     * letter listener reads adapter only when the side bar is touched, by which time
     * onKeyboardDismissed has created it.
     */
    private AtGroupMemberPage(PageActivity ctx) {
        super(ctx);
        this.members = new ArrayList<GroupMemberItem>();
        showContentNow();
        bindLetterIndex();
        bindScroll();
        onKeyboardDismissed();
    }

    @Override
    public void onShow() {
        super.onShow();
        showLoading();
        int msgType = getBundle().getInt(EXTRA_MSG_TYPE);
        if (msgType == 5) {
            loadGroupMembers();
        } else {
            loadMembers();
            loadAtAllConfig();
        }
    }


    public void setItemSelectListener(ItemSelectListener listener) {
        selectListener = listener;
    }


    /**
     * Creates the single MemberAdapter and attaches it to the list; it is called only from the
     * constructor.
     */
    private void onKeyboardDismissed() {
        adapter = new MemberAdapter();
        memberList.setAdapter(adapter);
    }


    private void showContentNow() {
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (selectListener != null) {
                    // Once headers are added, the ListView exposes an adapter that counts header
                    // rows, so position is passed as is rather than shifted.
                    final GroupMemberItem member = (GroupMemberItem)parent.getAdapter().getItem(position);
                    selectListener.onSelectGroupMember(member, 0);
                }
                // The page closes on any member tap, even when no listener is set.
                close();
            }

        });
    }

    private void bindLetterIndex() {
        indexBar.setTextView(letterOverlay);
        indexBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched entry is used. getPositionForSection
                // gives the first member index for it, -1 when nothing matches (ignored), or -2 or
                // -3 for the two symbol entries.
                char section = s.charAt(0);
                int position = adapter.getPositionForSection(section);

                if(position != -1) {
                    if(position == -2) {
                        // The arrow entry jumps to the top, where the rows carry their own
                        // headers, so the floating title is hidden.
                        memberList.setSelection(0);
                        titleLayout.setVisibility(View.GONE);
                    } else if(position == -3) {
                        // do nothing
                    } else {
                        // offset by the list headers (the @all header when shown)
                        memberList.setSelection(position + memberList.getHeaderViewsCount());
                    }
                }
            }
        });
    }


    /**
     * Keeps the floating titleLayout showing the sortLetter of the first visible row. When that
     * row's bottom rises above the title's height and the next row begins a new section, a
     * negative top margin pushes the title up. For example, bottom 20 and height 48 give a margin
     * of -28.
     */
    private void bindScroll() {
        memberList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                final View firstVisibleItemView = view.getChildAt(0);
                if (null != firstVisibleItemView) {
                    int height = titleLayout.getHeight();
                    int bottom = firstVisibleItemView.getBottom();
                    int top = firstVisibleItemView.getTop();
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();

                    if(bottom < height) {
                        // The second visible row's first child is taken as its section header. If
                        // that header is hidden, the next row is in the same section, so the title
                        // is left where it is.
                        LinearLayout second = (LinearLayout) view.getChildAt(1);
                        if(second != null && second.getChildCount() > 0) {
                            View v = second.getChildAt(0);
                            if(v.getVisibility() != View.VISIBLE) {
                                return;
                            }
                        }
                        mlp.topMargin = bottom - height;
                        titleLayout.setLayoutParams(mlp);
                        titleLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Once the first row is tall enough again, any push-up margin is reset,
                        // and layout params are set only when it actually changed.
                        if (mlp.topMargin != 0) {
                            mlp.topMargin = 0;
                            titleLayout.setLayoutParams(mlp);
                        }

                        if(firstVisibleItem == 0) {
                            // At the very top with nothing scrolled off, the first row shows its
                            // own header, so the floating copy is hidden.
                            if (top >= 0) {
                                titleLayout.setVisibility(View.GONE);
                                return;
                            } else {
                                titleLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // The position counts header rows, and a header added without data returns
                    // null here, so the title is hidden while the @all header is the first visible
                    // row.
                    if (view.getItemAtPosition(firstVisibleItem) != null) {
                        titleLayout.setVisibility(View.VISIBLE);
                        GroupMemberItem member = (GroupMemberItem) view.getItemAtPosition(firstVisibleItem);
                        char c = member.sortLetter;
                        titleText.setText(String.valueOf(c));
                    } else {
                        titleLayout.setVisibility(View.GONE);
                    }
                } else {
                    titleLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // When the user starts dragging the list, any focused view in the activity loses
                // focus.
                if(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    View currentFocus = getContext().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                }
            }

        });
    }


    /**
     * Posts a hand-built body, for example {"group_id": 42} for group 42. Any status other than 0
     * shows the error state and leaves the previous list untouched. The list is cleared only when
     * the response has a "list" array.
     */
    private void loadMembers() {
        long gid = getBundle().getLong(EXTRA_GROUP_ID);

        StringBuilder sb = new StringBuilder();
        sb.append("{\"group_id\": ");
        sb.append(gid);
        sb.append('}');

        HttpTransport.postPacket("/whmp/group.members", sb.toString(), new ResponseCallback() {

            @Override
            public void onResult(JSONObject jsonObject, int statusCode,
                                 String errDesc) {
                if (statusCode == 0) {
                    showContent();
                } else {
                    showError();
                    return;
                }

                JSONArray array = jsonObject.optJSONArray("list");
                if(array != null) {
                    members.clear();

                    for (int i = 0; i < array.length(); i++) {
                        try {
                            // An entry with no nickname, avatar_url or uid throws from the get
                            // calls and is skipped silently, so it never appears.
                            JSONObject item = array.getJSONObject(i);

                            long uid = SessionManager.getInstance().getCurrentUser().uid;
                            if(uid != item.getLong("uid")) {
                                GroupMemberItem member = new GroupMemberItem();
                                member.nickname = item.getString("nickname");
                                member.avatarUrl = item.getString("avatar_url");
                                member.uid = item.getLong("uid");
                                // An empty nickname has no initial, so it is grouped under '#'.
                                char c = member.nickname.length() > 0
                                        ? PinyinUtil.getInitial(member.nickname.charAt(0)) : '#';
                                // Only initials A to Z get their own section; any other result,
                                // such as a digit or a lowercase letter, goes into '#'.
                                if(isUpperAlpha(c)) {
                                    member.sortLetter = c;
                                } else {
                                    member.sortLetter = '#';
                                }

                                members.add(member);
                            }
                        } catch (JSONException e) {
                        }
                    }

                    // The section letters are built before sorting; buildSectionLetters sorts its
                    // own copy, so the order of members does not matter here.
                    List<String> sections = buildSectionLetters();
                    indexBar.setAlphaArray(sections);

                    // Grouping each letter's members together is what getPositionForSection and
                    // the per-section headers in getView depend on. Collections.sort is stable, so
                    // members with the same letter keep the server's order.
                    Collections.sort(members, new SectionComparator());

                    adapter.notifyDataSetChanged();
                }
            }

        });
    }

    /**
     * Reads channel members, where uid and role default to 0 when missing. Names and avatars come
     * from UserInfoCache, and a member without a cached entry is left out. A null or empty
     * nickname falls into '#'.
     */
    private void loadGroupMembers() {
        long groupId = getBundle().getLong(EXTRA_GROUP_ID);

        ApiRequests.fetchChannelMembers(groupId, false, new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject, boolean fromCache, int msg, int errorCode, String errorDesc) {
                if (errorCode != 0) {
                    showError();
                    return;
                }
                else {
                    showContent();
                }

                final JSONArray array = jsonObject.optJSONArray("members");
                if (array != null) {
                    members.clear();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item;
                        try {
                            item = array.getJSONObject(i);
                        } catch (JSONException e) {
                            // An entry that is not a JSON object is skipped without failing the
                            // whole list.
                            continue;
                        }

                        long uid = item.optLong("uid");
                        int role = item.optInt("role");

                        final long myUid = SessionManager.getInstance().getCurrentUser().uid;

                        if(myUid != uid) {
                            final UserBasicInfo ubi = UserInfoCache.getInstance().getUserInfo(uid);
                            if (ubi != null) {
                                GroupMemberItem member = new GroupMemberItem();
                                member.nickname = ubi.nickname;
                                member.avatarUrl = ubi.avatarUrl;
                                member.uid = uid;
                                char c = member.nickname != null && member.nickname.length() > 0
                                        ? PinyinUtil.getInitial(member.nickname.charAt(0)) : '#';
                                if (isUpperAlpha(c)) {
                                    member.sortLetter = c;
                                } else {
                                    member.sortLetter = '#';
                                }

                                members.add(member);
                            }
                        }

                        // The current user having role 1 adds the @all header. atAllAdded limits it
                        // to one header per page.
                        if (role == 1 && myUid == uid && !atAllAdded) {
                            atAllAdded = true;

                            View view = lazyInitializeLayout(R.layout.lilithchat_sdk_page_at_group_member_list_header);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The page closes only when a listener is set, unlike a member
                                    // tap, which always closes.
                                    if (selectListener != null) {
                                        selectListener.onSelectAtAll();
                                        close();
                                    }
                                }
                            });

                            memberList.addHeaderView(view);
                        }
                    }

                    List<String> sections = buildSectionLetters();
                    indexBar.setAlphaArray(sections);

                    Collections.sort(members, new SectionComparator());

                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void loadAtAllConfig() {
        long gid = getBundle().getLong(EXTRA_GROUP_ID);

        StringBuilder sb = new StringBuilder();
        sb.append("{\"groupId\": ");
        sb.append(gid);
        sb.append('}');

        HttpTransport.postPacket("/whmp/atall.config", sb.toString(), new ResponseCallback() {

            @Override
            public void onResult(JSONObject jsonObject, int statusCode, String errDesc) {
                if (statusCode == 0) {
                    JSONArray array = jsonObject.optJSONArray("configs");

                    if(array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            if (obj.optLong("uid") == SessionManager.getInstance().getCurrentUser().uid) {
                                atAllAdded = true;
                                atAllTimesPerDay = obj.optInt("timesPerDay");
                                atAllUsed = obj.optInt("used");

                                View view = lazyInitializeLayout(R.layout.lilithchat_sdk_page_at_group_member_list_header);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (selectListener != null) {
                                            selectListener.onSelectAtAll();
                                            close();
                                        }
                                    }
                                });

                                memberList.addHeaderView(view);

                                // The response may arrive after the members are already listed, so
                                // the list is scrolled back to put the new header in view.
                                memberList.setSelection(0);

                                // Only the first matching config is used.
                                break;
                            }
                        }
                    }
                }
            }

        });
    }

    /**
     * Returns each distinct sortLetter once, uppercased, in A to Z order with '#' last. For
     * example, members under C, A, # and A give [A, C, #]. The method returns null only if members
     * is null.
     */
    private List<String> buildSectionLetters() {
        if(members == null) {
            return null;
        }

        Set<String> letterSet = new HashSet<String>();
        for(GroupMemberItem member : members) {
            if(member != null) {
                letterSet.add(String.valueOf(member.sortLetter).toUpperCase());
            }
        }
        List<String> letters = new ArrayList<String>(letterSet);

        Collections.sort(letters, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return compareLetters(o1, o2);
            }

            // A null or empty string sorts first. '#' sorts after any letter, and other letters
            // compare by char code.
            public int compareLetters(String s1, String s2) {
                if(s1 == null || s1.length() == 0) {
                    return -1;
                }

                if(s2 == null || s2.length() == 0) {
                    return 1;
                }

                char c1 = s1.charAt(0);
                char c2 = s2.charAt(0);
                if(c2 == '#') {// 把所有非字母的分组都排在后面
                    return -1;
                }
                if(c1 == '#') {
                    return 1;
                }
                if (c1 >= c2)
                    return c1 == c2 ? 0 : 1;
                return -1;
            }

        });

        return letters;
    }

    /**
     * Covers ASCII A to Z only; lowercase and other scripts count as not alphabetic.
     */
    private boolean isUpperAlpha(char c) {
        return c >= 'A' && c<= 'Z';
    }

    /**
     * Cached row views. header is the section letter shown on a section's first row only.
     */
    private class ViewHolder {
        private TextView name;
        private ImageView avatar;
        private TextView header;
        private Button checkBox;
    }

    /**
     * Orders by sortLetter with '#' after all letters. Equal letters compare as 0, which lets the
     * stable sort keep their original order.
     */
    private class SectionComparator implements Comparator<GroupMemberItem> {
        public int compare(GroupMemberItem o1, GroupMemberItem o2) {
            char c1 = o1.sortLetter;
            char c2 = o2.sortLetter;
            if (c1 == c2) {
                return 0;
            }
            if(c2 == '#') {// 把所有非字母的分组都排在后面
                return -1;
            }
            if(c1 == '#') {
                return 1;
            }
            if (c1 >= c2)
                return c1 == c2 ? 0 : 1;
            return -1;
        }

    }

    /**
     * Serves members without header rows. A section is identified by the char code of sortLetter,
     * so section 'B' is 66, and the side bar uses these codes directly.
     */
    private class MemberAdapter extends BaseAdapter implements SectionIndexer {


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
            // The member's uid serves as the row id.
            return members.get(position).uid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if(convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflator = LayoutInflater.from(getContext());
                convertView = inflator.inflate(R.layout.lilithchat_sdk_page_select_contact_list_item, parent, false);

                holder.header = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_contact_item_header);
                holder.avatar = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_contact_avatar);
                holder.name = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_contact_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.lilithchat_sdk_cb_select_contact);
                // No row shows its select control; a member is picked by tapping the row.
                holder.checkBox.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final GroupMemberItem item = (GroupMemberItem)getItem(position);

            if(item != null) {
                if(item.avatarUrl != null) {
                    BitmapHelper.display(holder.avatar, item.avatarUrl);
                }

                if (item.nickname != null) {
                    holder.name.setText(item.nickname);
                }

                // A row shows the letter header only if it is the first member with that letter.
                // For example, with sorted letters A, A, B, row 2 returns section 'B',
                // getPositionForSection('B') is 2, and the header shows; row 1 has no header.
                int section = getSectionForPosition(position);

                if(position == getPositionForSection(section)) {
                    holder.header.setVisibility(View.VISIBLE);
                    holder.header.setText(String.valueOf(item.sortLetter));
                } else {
                    holder.header.setVisibility(View.GONE);
                }

                holder.header.setTag(item.sortLetter);
            }

            return convertView;
        }

        @Override
        public int getPositionForSection(int section) {
            // A linear scan that returns the first index with a matching letter. This is the
            // section's first row only because members is sorted.
            for (int i = 0; i < getCount(); i++) {
                GroupMemberItem v = members.get(i);
                char firstChar = v.sortLetter;
                if (firstChar == section) {
                    return i;
                }
            }

            // These checks run only when no member matched; any other unmatched value returns -1.
            if(8593 == section) {// 索引栏的 ↑
                return -2;
            }
            if(9734 == section) {// 索引栏的 ☆
                return -3;
            }

            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the char code of the letter, for example 67 for 'C', not an index into
            // getSections.
            return members.get(position).sortLetter;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

    }
}
