/*
 * Shows the signed-in user's friends as an alphabetized, sectioned list with a side letter bar, a
 * floating section title, and a header of entry rows for new friends, group chats, blacklist and
 * support. showContentNow fetches the friend list, parseContacts turns its "list" array into
 * MemberItems in the shared contacts list, sorts them and feeds their distinct initials to the
 * side bar, and ContactAdapter binds rows straight from contacts. The constructor registers for
 * contact-list-changed and new-friend-request events, which trigger a refetch or a badge refresh,
 * and onDestroy removes both registrations. The loading and loaded flags make onShown start only
 * the first fetch, and a saved list scroll state is applied once, after data arrives.
 */
package sh.lilith.lilithchat.pages.contactlist;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

import net.neevek.android.lib.paginize.ViewWrapper;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.UnreadCountDao;
import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.common.page.InnerStatePage;
import sh.lilith.lilithchat.common.page.OptionMenuPage;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.ui.OverScrollListView;
import sh.lilith.lilithchat.lib.ui.SideBar;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.lib.util.PinyinUtil;
import sh.lilith.lilithchat.pages.chat.ChatPage;
import sh.lilith.lilithchat.pages.contact.BlacklistPage;
import sh.lilith.lilithchat.pages.contact.NewFriendsPage;
import sh.lilith.lilithchat.pages.group.GroupChatListPage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.MemberItem;
import sh.lilith.lilithchat.pojo.MemberItemComparator;
import sh.lilith.lilithchat.pojo.UnreadCount;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.session.SessionManager;

/**
 * The layout named by value is inserted into the container named by parent, and every
 * InjectViewByName field is bound to the view with that resource name.
 */
@InsertPageLayoutByName(
        parent = "lilithchat_sdk_layout_content_container",
        value = "lilithchat_sdk_page_contact_list"
)
public class ContactListPage extends InnerStatePage implements EventListener {
    /**
     * Bundle key for the list view's own saved state, prefixed with the class name so it stays
     * distinct from other keys in the same Bundle.
     */
    private static final String STATE_KEY = ContactListPage.class.getName() + "_listview_state";
    /**
     * Offset added to an adapter index to get a list view position when the side bar jumps; a
     * first 'B' contact at adapter index 5 becomes setSelection(7).
     */
    private static int HEADER_VIEW_COUNT = 2;

    //字母导航
    @InjectViewByName("lilithchat_sdk_alphabetical_index_bar")
    private SideBar sideBar;
    @InjectViewByName("lilithchat_sdk_tv_zoomed_in_letter_float_layer")
    private TextView letterFloatView;

    //字母浮条
    @InjectViewByName("lilithchat_sdk_title_layout")
    private LinearLayout titleLayout;
    @InjectViewByName("lilithchat_sdk_tv_title")
    private TextView titleView;
    @InjectViewByName("lilithchat_sdk_lv_contact_list")
    private OverScrollListView listView;

    /**
     * Empty text on this badge is what the new-friends click handler reads as no pending requests;
     * refreshNewFriendBadge fills it.
     */
    @InjectViewByName(value = "lilithchat_sdk_tv_new_friends_count_badge", lazy = true)
    private TextView newFriendsBadge;

    private ContactAdapter adapter;

    /**
     * Held from onRestoreInstanceState until the first successful load with a list, then applied
     * and cleared so it is used only once.
     */
    private Parcelable savedListState;
    /**
     * True while a friend-list request is outstanding; set in showContentNow and cleared in its
     * callback.
     */
    private boolean loading;
    /**
     * Set by the first response of any result, so onShown does not start another initial fetch
     * after a failure.
     */
    private boolean loaded;

    /**
     * Backing data for ContactAdapter, whose positions are indexes here, excluding header rows;
     * parseContacts rebuilds and sorts it, and a successful delete removes from it.
     */
    private List<MemberItem> contacts = new ArrayList<>();
    private UserInfo2 currentUser;

    public ContactListPage(ViewWrapper wrapper) {
        super(wrapper);

        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.CONTACT_LIST_CHANGED, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.RECEIVED_NEW_FRIEND_REQUEST, this);

        // Captured once; its uid is sent with every friend-list fetch and delete request.
        currentUser = SessionManager.getInstance().getCurrentUser();

        // setupHeader runs before setupAdapter because ListView header views are added before the
        // adapter is set.
        setupSideBar();
        setupHeader();
        setupItemListeners();
        setupScrollListener();
        setupAdapter();

        // Shows any pending new-friend count from the local database right away, without waiting
        // for an event.
        refreshNewFriendBadge();
    }

    private void setupSideBar() {
        sideBar.setTextView(letterFloatView);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter is looked up, widened to an int
                // section; -1 means no contact has that initial, so the list does not move.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    //-2表示向上的箭头
                    if (position == -2) {
                        // Jumping to position 0 shows the header rows, where no section title
                        // applies, so the floating title is hidden.
                        listView.setSelection(0);
                        titleLayout.setVisibility(View.GONE);
                    } else if (position == -3) {
                        //不做任何操作
                    } else {
                        //计算这个字母开头的相对于listview的位置
                        listView.setSelection(position + HEADER_VIEW_COUNT);
                    }

                }
            }
        });
    }

    private void setupHeader() {
        // Asks the list to select the first row after its header views.
        listView.setSelectionAfterHeaderView();
        View header = lazyInitializeLayout(R.layout.lilithchat_sdk_page_contact_list_header);
        ViewGroup mNewFriend = (ViewGroup) header.findViewById(R.id.lilithchat_sdk_contact_new_friends);
        ViewGroup mGroupChat = (ViewGroup) header.findViewById(R.id.lilithchat_sdk_contact_group_chat_list);
        ViewGroup mBlackList = (ViewGroup) header.findViewById(R.id.lilithchat_sdk_contact_blacklist);
        ViewGroup mSupport = (ViewGroup) header.findViewById(R.id.lilithchat_sdk_contact_support);

        mNewFriend.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty badge means unread requests: the stored count is cleared on a
                // background thread with the same 0L key refreshNewFriendBadge reads, the badge is
                // cleared at once, and an event tells other listeners to clear theirs.
                if (newFriendsBadge.getText().length() > 0) {
                    ThreadManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            UnreadCountDao.clearUnreadCount(UnreadCount.UnreadType.NEW_FRIEND_REQUEST, 0L);
                        }
                    });

                    newFriendsBadge.setText("");
                    newFriendsBadge.setVisibility(View.GONE);

                    MessageDispatcher.getInstance().post(MessageEvent.MessageType.CLEAR_NEW_FRIEND_REQUEST_UNREAD_COUNT);
                }

                //display new friend list page..
                NewFriendsPage page = new NewFriendsPage(ContactListPage.this.getContext());
                page.show();
            }
        }));

        mGroupChat.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //display group chat list page..
                GroupChatListPage page = new GroupChatListPage(ContactListPage.this.getContext());
                page.show();
            }
        }));

        mBlackList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //display black list page..
                BlacklistPage page = new BlacklistPage(ContactListPage.this.getContext());
                page.show();
            }
        });

        mSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示官方客服
                addSupportConversation();
            }
        });

        // The group chat and blacklist rows keep their click listeners but are hidden, so only new
        // friends and support can be tapped.
        mGroupChat.setVisibility(View.GONE);

        mBlackList.setVisibility(View.GONE);
        // Added as non-selectable with null data, so the list does not report it as an item click
        // and getItemAtPosition returns null for it.
        listView.addHeaderView(header, null, false);
    }

    private void setupItemListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i counts header rows; getItemAtPosition maps through them, and a header
                // position yields null, which is logged and ignored.
                MemberItem item = (MemberItem) adapterView.getItemAtPosition(i);
                if (item == null) {
                    Logger.warn("contact is null");
                    return;
                }

                // Opens a chat keyed by the contact's uid with the kind value 2 that
                // ConversationKey.of receives for every contact row, passing nickname and avatar
                // for display.
                ChatPage page = ChatPage.create(ContactListPage.this.getContext(),
                        ConversationKey.of(2, item.uid),
                        item.nickname, item.avatarUrl, null);
                page.show(true);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Final so the menu, dialog and HTTP callbacks can reach the long-pressed contact;
                // the menu has a single delete item, so the clicked index is not checked.
                final MemberItem item = (MemberItem) adapterView.getItemAtPosition(i);

                new OptionMenuPage(getContext())
                        .addItem(getString(R.string.lilithchat_sdk_delete), true).setOnOptionMenuItemClickListener(new OptionMenuPage.OnOptionMenuItemClickListener() {
                    @Override
                    public void onOptionMenuItemClicked(int index) {
                        //show confirmation dialog first
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.lilithchat_sdk_delete)
                                .setMessage(getString(R.string.lilithchat_sdk_delete_friend, item.nickname))
                                .setPositiveButton(R.string.lilithchat_sdk_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The JSON body is built by concatenating the two
                                                // numeric uids, e.g. {"uid": 12, "target_uid": 34}.
                                                HttpTransport.postPacket("/whmp/friend.delete",
                                                        "{\"uid\": " + currentUser.uid + ", \"target_uid\": " + item.uid + "}",
                                                        new ResponseCallback() {
                                                            @Override
                                                            public void onResult(JSONObject jsonObject, int resultCode, String msg) {
                                                                if (resultCode == 0) {
                                                                    // Removing one entry keeps the rest in sorted order,
                                                                    // but the side bar letters are recomputed because
                                                                    // the removed contact may have been the last with
                                                                    // its initial; a fresh friend list is then
                                                                    // requested, and any nonzero result code only shows
                                                                    // a network error toast.
                                                                    contacts.remove(item);
                                                                    adapter.notifyDataSetChanged();
                                                                    //重新排序
                                                                    sideBar.setAlphaArray(getSortedLetters());
                                                                    ApiRequests.sendRequest(ApiRequests.FRIEND_LIST, currentUser.uid);
                                                                } else {
                                                                    ToastHelper.showToast(getString(R.string.lilithchat_sdk_network_error));
                                                                }
                                                            }
                                                        });
                                            }
                                        })
                                .setNegativeButton(R.string.lilithchat_sdk_cancel, null)
                                .show();
                    }
                }).showMenu((Object) null);

                //Return true to consume the long click event.
                //This prevents the onItemClick event from being fired further.
                return true;
            }
        });
    }

    private void setupScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Child 0 is the topmost visible row view, the header row included.
                View sectionView = view.getChildAt(0);
                if (sectionView != null) {
                    final int titleHeight = titleLayout.getHeight();

                    int bottom = sectionView.getBottom();
                    int top = sectionView.getTop();

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();

                    // When the top row's bottom rises above the title height, the floating title
                    // is pushed up by the difference, e.g. titleHeight 40 and bottom 25 give
                    // topMargin -15.
                    if (bottom < titleHeight) {
                        LinearLayout headerLayout = (LinearLayout) view.getChildAt(1);
                        // The push is skipped when the second visible row's first child is not
                        // visible; in item rows that child is checked as the section header.
                        if (headerLayout != null && headerLayout.getChildCount() > 0) {
                            View firstHeader = headerLayout.getChildAt(0);
                            if (firstHeader.getVisibility() != View.VISIBLE) {
                                return;
                            }
                        }

                        float pushedDistance = bottom - titleHeight;
                        layoutParams.topMargin = (int) pushedDistance;
                        titleLayout.setLayoutParams(layoutParams);
                        titleLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Once the top row no longer overlaps, any earlier push is undone, writing
                        // layout params only when the margin changed.
                        if (layoutParams.topMargin != 0) {
                            layoutParams.topMargin = 0;
                            titleLayout.setLayoutParams(layoutParams);
                        }

                        // With the page header row at the top, the title shows only after that row
                        // has started scrolling off, i.e. its top is negative.
                        if (firstVisibleItem == 0) {
                            if (top < 0) {
                                titleLayout.setVisibility(View.VISIBLE);
                            } else {
                                titleLayout.setVisibility(View.GONE);
                                return;
                            }
                        }
                    }


                    // A header row at firstVisibleItem gives null data and hides the title;
                    // otherwise the title shows that contact's initial.
                    if (view.getItemAtPosition(firstVisibleItem) != null) {
                        titleLayout.setVisibility(View.VISIBLE);
                        char initial = ((MemberItem) view.getItemAtPosition(firstVisibleItem)).initial;
                        titleView.setText(String.valueOf(initial));
                    } else {
                        titleLayout.setVisibility(View.GONE);
                    }
                } else {
                    titleLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // State 1 is AbsListView's touch-scroll state; focus is cleared when the user
                // starts dragging the list.
                if (1 == scrollState) {
                    View currentFocus = getContext().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                }
            }
        });
    }

    private void setupAdapter() {
        adapter = new ContactAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves the list view's own state, such as scroll position, alongside the superclass
        // state.
        state.putParcelable(STATE_KEY, listView.onSaveInstanceState());
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Only stored here, because the adapter is empty until data loads; showContentNow applies
        // it after parsing.
        savedListState = state.getParcelable(STATE_KEY);
    }

    /**
     * The database read runs through ThreadManager.execute and the badge update through
     * ThreadManager.post; counts above 99 show "99+", e.g. 150 gives "99+", 7 gives "7" and 0
     * hides the badge.
     */
    private void refreshNewFriendBadge() {
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                final int count = UnreadCountDao.getUnreadCount(UnreadCount.UnreadType.NEW_FRIEND_REQUEST, 0L);
                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        if (count > 0) {
                            String text;
                            if (count > 99) {
                                text = "99+";
                            } else {
                                text = String.valueOf(count);
                            }

                            newFriendsBadge.setText(text);
                            newFriendsBadge.setVisibility(View.VISIBLE);
                        } else {
                            newFriendsBadge.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onShown() {
        // Starts the initial network fetch (fromCache false) only when no request is outstanding
        // and none has answered yet.
        if (!loading && !loaded) {
            showLoading(false);
            showContentNow(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the two registrations made in the constructor so the dispatcher no longer calls
        // this page after it is destroyed.
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.CONTACT_LIST_CHANGED, this);
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.RECEIVED_NEW_FRIEND_REQUEST, this);

        Logger.debug(">>>>>>>>>> ContactListPage onDestroy");
    }

    @Override
    public void onUncover(Object response) {
        // Rebinds the visible rows when a page covering this one goes away, before handing the
        // response to the superclass.
        adapter.notifyDataSetChanged();
        super.onUncover(response);
    }

    @Override
    protected boolean onRetry() {
        // When the superclass does not handle the retry, the list is refetched from the network
        // with a loading view; true is always returned.
        if (!super.onRetry()) {
            showLoading(false);
            showContentNow(false);
        }
        return true;
    }

    @Override
    public void onReceiveMessage(MessageEvent event) {
        // Only the two event types registered in the constructor are handled; a contact-list
        // change refetches with fromCache false.
        switch (event.type) {
            case CONTACT_LIST_CHANGED:
                showContentNow(false);
                break;
            case RECEIVED_NEW_FRIEND_REQUEST:
                refreshNewFriendBadge();
                break;
        }
    }

    /**
     * Positions here exclude header rows and index contacts directly; the side bar uses its
     * section methods with a contact's initial char as the section value.
     */
    private class ContactAdapter extends BaseAdapter implements SectionIndexer {
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int id) {
            // The position itself serves as the id, so ids change whenever contacts is rebuilt or
            // an entry is removed.
            return id;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            View convertView;

            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            if (view != null) {
                convertView = view;
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ContactListPage.this.getContext()).inflate(
                        R.layout.lilithchat_sdk_page_contact_list_item, viewGroup, false);

                holder.headerView = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_contact_item_header);
                holder.nameView = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_contact_name);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_contact_avatar);
                holder.avatarFrameView = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_contact_avatar_frame);
                holder.signatureView = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_contact_signature);

                convertView.setTag(holder);
            }

            MemberItem item = (MemberItem) getItem(i);

            // A row shows a section header only if it is the first contact with its initial:
            // initials A, A, B show headers at indexes 0 and 2 but not 1. The lookup is a linear
            // scan for each bound row.
            if (i == getPositionForSection(getSectionForPosition(i))) {
                holder.headerView.setVisibility(View.VISIBLE);
                holder.headerView.setText(String.valueOf(item.initial));
            } else {
                holder.headerView.setVisibility(View.GONE);
            }

            holder.headerView.setTag(item.initial);

            String nickname = item.nickname;

            String avatarUrl = item.avatarUrl;
            String avatarFrameUrl = item.avatarFrameUrl;
            String signature = item.signature;

            holder.nameView.setText(nickname);
            GlideImageHelper.loadImage(holder.avatarView, avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);

            if (avatarFrameUrl != null) {
                GlideImageHelper.loadBigThumbnail(holder.avatarFrameView, avatarFrameUrl, -1);
            }

            // Null or empty signatures hide the view, so a recycled row never keeps the previous
            // contact's signature.
            if (TextUtils.isEmpty(signature)) {
                holder.signatureView.setVisibility(View.GONE);
            } else {
                holder.signatureView.setVisibility(View.VISIBLE);
                holder.signatureView.setText(signature);
            }

            return convertView;
        }

        @Override
        public int getPositionForSection(int section) {
            // Returns the first index in list order whose initial equals the section; e.g. section
            // 'C' (67) with no C contacts falls through to the checks below.
            for (int i = 0; i < getCount(); i++) {
                if (contacts.get(i).initial == section) {
                    return i;
                }
            }
            //上箭头
            if (8593 == section) {
                return -2;
            }
            //五角星
            if (9734 == section) {
                return -3;
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // The section is the contact's initial widened to an int, e.g. 'B' gives 66.
            return contacts.get(position).initial;
        }

        @Override
        public Object[] getSections() {
            // No section array is supplied; this page uses only the two position methods above.
            return null;
        }

        public class ViewHolder {
            private TextView headerView;
            private TextView nameView;
            private ImageView avatarView;
            private ImageView avatarFrameView;
            private TextView signatureView;
        }
    }

    /**
     * Builds the side bar's letters as the distinct uppercased initials of non-null contacts, with
     * '#' after all others and the rest by char value, e.g. {"#", "C", "A"} gives [A, C, #]; an
     * empty string sorts first.
     */
    private List<String> getSortedLetters() {
        if (contacts == null) {
            return null;
        }

        Set<String> letterSet = new HashSet<>();
        for (MemberItem contact : contacts) {
            if (contact != null)
                letterSet.add(String.valueOf(contact.initial).toUpperCase());
        }

        List<String> letters = new ArrayList<>(letterSet);
        Collections.sort(letters, new Comparator() {
            @Override
            public int compare(Object obj, Object obj1) {
                return compareLetters((String) obj, (String) obj1);
            }

            // '#' always sorts after the letters
            public int compareLetters(String s, String s1) {
                if (s == null || s.length() == 0) {
                    return -1;
                }
                if (s1 == null || s1.length() == 0) {
                    return 1;
                }
                char c = s.charAt(0);
                char c1 = s1.charAt(0);

                if (c1 == '#') {
                    return -1;
                }

                if (c == '#') {
                    return 1;
                }

                return c < c1 ? -1 : c == c1 ? 0 : 1;
            }
        });

        return letters;
    }

    /**
     * Replaces contacts with the entries from contactList; entries with an empty nickname are
     * skipped, which also keeps createContact from reading the first char of an empty string.
     */
    private void parseContacts(JSONArray contactList) {

        if (contacts != null) {
            contacts.clear();
        }
        if (contactList != null) {
            for (int i = 0; i < contactList.length(); i++) {
                JSONObject jsonObject = contactList.optJSONObject(i);
                String nickname = jsonObject.optString("nickname");
                if (!TextUtils.isEmpty(nickname)) {
                    MemberItem item = createContact(
                            jsonObject.optLong("uid"),
                            jsonObject.optString("nickname"),
                            jsonObject.optString("avatar_url"),
                            jsonObject.optString("avatar_frame_url"),
                            jsonObject.optString("signature"));
                    contacts.add(item);
                }
            }
            // The side bar is updated only when a list was given; the set of letters does not
            // depend on contact order, so this may run before sorting.
            sideBar.setAlphaArray(getSortedLetters());
        }

        Collections.sort(contacts, new MemberItemComparator());
    }

    private MemberItem createContact(long id, String nickname, String avatarUrl, String avatarFrameUrl, String signature) {
        MemberItem item = new MemberItem();

        item.uid = id;
        item.nickname = nickname;
        item.avatarUrl = avatarUrl;
        item.signature = signature;
        item.avatarFrameUrl = avatarFrameUrl;

        // Only uppercase A–Z from PinyinUtil.getInitial is kept: a 'Q' stays 'Q', while '7' or a
        // lowercase 'q' becomes '#'.
        char initial = PinyinUtil.getInitial(item.nickname.charAt(0));
        if (isLetter(initial)) {
            item.initial = initial;
        } else {
            item.initial = '#';
        }

        return item;
    }

    private void showContentNow(boolean fromCache) {
        // Marks a request outstanding before it starts; the callback clears it and sets loaded
        // whatever the result.
        loading = true;

        ApiRequests.fetchFriendList(currentUser.uid, fromCache, true, new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject, boolean fromCache, int statusCode, int resultCode, String msg) {
                loading = false;
                loaded = true;

                // A successful result without a "list" array leaves contacts as they were but
                // still shows the content view.
                if (resultCode == 0) {
                    JSONArray contactList = jsonObject.optJSONArray("list");
                    if (contactList != null) {
                        parseContacts(contactList);
                        Logger.debug("contact list: %d", contactList.length());
                        adapter.notifyDataSetChanged();

                        if (savedListState != null) {
                            listView.onRestoreInstanceState(savedListState);
                            savedListState = null;
                        }
                    }

                    showContent(false);
                } else {
                    // A failed refresh shows the error view only when there is nothing to display;
                    // an already loaded list stays on screen.
                    if (contacts.size() == 0) {
                        showError();
                    }
                }
            }
        });
    }

    private void addSupportConversation() {
        // Builds a support conversation entry with message type 3, sender id 10000 and the current
        // time, named by the support string resource.
        ConversationMessage message = new ConversationMessage();
        message.msgType = 3;
        message.senderId = 10000L;
        message.senderName = getResources().getString(R.string.lilithchat_sdk_contact_support);
        message.timestamp = System.currentTimeMillis();

        // The support conversation is added once; its timestamp is updated only when the row
        // already existed.
        boolean inserted = ConversationMessageDao.saveIfAbsent(message);
        if (!inserted) {
            ConversationMessageDao.setTimestamp(message.msgType, message.senderId, message.timestamp);
        }

        // Asks the conversation list to refresh with argument true, then sends the type-3 native
        // notification.
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
        NativeNotifier.sendEmptyType3();
    }


    /**
     * Accepts only uppercase ASCII letters; createContact maps everything else to '#'.
     */
    private boolean isLetter(char c) {
        if (c >= 'A' && c <= 'Z') {
            return true;
        } else {
            return false;
        }
    }
}
