package sh.lilith.lilithchat.pages.contactlist;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.neevek.android.lib.paginize.InnerPage;
import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.ViewPagerPage;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InnerPageContainerLayoutName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.config.UiConfigs;
import sh.lilith.lilithchat.common.db.UnreadCountDao;
import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.groupchannel.GroupChannelHelper;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageKey;
import sh.lilith.lilithchat.im.storage.MessageStorage;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.ui.ToolbarHelper;
import sh.lilith.lilithchat.pages.chat.ChatPage;
import sh.lilith.lilithchat.pages.chat.ForwardTargetPage;
import sh.lilith.lilithchat.pages.contact.AddContactPage;
import sh.lilith.lilithchat.pages.contact.AddContactSearchPage;
import sh.lilith.lilithchat.pages.contact.NewFriendsPage;
import sh.lilith.lilithchat.pages.group.SelectContactListPage;
import sh.lilith.lilithchat.pojo.MemberItem;
import sh.lilith.lilithchat.pojo.UnreadCount;

/**
 * Main screen of the chat UI: a tab pager with messages, contacts and me pages, each with a badge.
 * It listens for dispatcher events that update those badges or switch tabs, and routes an optional
 * navigation request from the arguments once shown.
 */
@InnerPageContainerLayoutName("lilithchat_sdk_layout_content_container")
@PageLayoutName("lilithchat_sdk_page_main")
public class MainPage extends ViewPagerPage implements EventListener, SelectContactListPage.OnSelectContactConfirmClickedListener {

    @InjectViewByName("lilithchat_sdk_toolbar")
    private Toolbar toolbar;

    private TextView messagesBadge;
    private TextView contactsBadge;
    private TextView meBadge;

    private Bundle arguments;

    /**
     * Starts at -1 and is not read or written in this class.
     */
    private int tabIndex = -1;

    /**
     * The arguments bundle may be null. If present, it carries "nav_to_lilith_chat_ui_type" and
     * "nav_to_lilith_chat_ui_param", the latter a JSON string.
     */
    public static MainPage newInstance(final PageActivity context, Bundle arguments) {
        return new MainPage(context, arguments);
    }

    private MainPage(PageActivity context, Bundle arguments) {
        super(context);

        this.arguments = arguments;
        // Toolbar setup comes first because the toolbar field is injected by the base class
        // constructor. setupTabs must run before refreshContactsBadge, since the badge refresh
        // writes to contactsBadge.
        setupToolbar();
        setupTabs();
        refreshContactsBadge();

        // All four registrations are undone in onDestroy. A type added here must also be
        // unregistered there, or the dispatcher keeps a reference to a destroyed page.
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.SET_MESSAGE_UNREAD_COUNT, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.SWITCH_MAIN_PAGE_TAB, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.RECEIVED_NEW_FRIEND_REQUEST, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.CLEAR_NEW_FRIEND_REQUEST_UNREAD_COUNT, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.SET_MESSAGE_UNREAD_COUNT, this);
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.SWITCH_MAIN_PAGE_TAB, this);
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.RECEIVED_NEW_FRIEND_REQUEST, this);
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.CLEAR_NEW_FRIEND_REQUEST_UNREAD_COUNT, this);
        Logger.log(">>>>>>> MainPage onDestroy");
    }

    private void setupTabs() {
        // Tab order sets page indices: 0 is messages, 1 is contacts, 2 is me. onShow relies on
        // these indices when it calls setCurrentPage(1) and setCurrentPage(2).
        setupTabLayout(R.id.lilithchat_sdk_layout_tab_container, false);
        messagesBadge = addTabItem(new ConversationListPage(this), R.drawable.lilithchat_sdk_main_tab_bar_item_icon_messages_selector, R.string.lilithchat_sdk_messages);
        contactsBadge = addTabItem(new ContactListPage(this), R.drawable.lilithchat_sdk_main_tab_bar_item_icon_contacts_selector, R.string.lilithchat_sdk_contacts);

        boolean isUploadAvatar = false;
        // Only nav type 9 can turn the avatar upload flag on. With any other type, or with no
        // arguments, the me page is built with false.
        if (arguments != null && arguments.getInt("nav_to_lilith_chat_ui_type") == 9) {
            // stays on when the parameter can't be read
            isUploadAvatar = true;
            try {
                JSONObject param = new JSONObject(arguments.getString("nav_to_lilith_chat_ui_param"));
                // A missing or non-boolean key throws JSONException before the assignment runs, so
                // the flag keeps its earlier true. A null or malformed param string also fails and
                // leaves it true.
                isUploadAvatar = param.getBoolean("is_upload_avatar");
            } catch (JSONException e) {
            }
        }
        meBadge = addTabItem(UiConfigs.getInstance().getPageFactory().createMePage(this, isUploadAvatar), R.drawable.lilithchat_sdk_main_tab_bar_item_icon_me_selector, R.string.lilithchat_sdk_me);
    }


    private void setupToolbar() {
        UiConfigs.getInstance().getToolbarStyler().setTitle(toolbar, R.string.lilithchat_sdk_game);
        UiConfigs.getInstance().getToolbarStyler().setBackButton(toolbar, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back first asks the page manager to pop a pushed page. The activity is finished
                // only when there is nothing left to pop.
                if (!MainPage.this.getPageManager().onBackPressed()) {
                    MainPage.this.getContext().finish();
                }
            }
        });
        UiConfigs.getInstance().getToolbarStyler().setCloseButton(toolbar, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LilithChatInternal.getInstance().finishAllActivities();
            }
        });

        ToolbarHelper.inflateToolbarMenu(toolbar,
                R.menu.lilithchat_sdk_menu_main_page, new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.lilithchat_sdk_menu_item_group_chat) {
                            // The menu always returns true, so every item click counts as handled,
                            // even for ids not listed here.
                            SelectContactListPage selectContactListPage = new SelectContactListPage(MainPage.this.getContext(), true, 2);
                            // The selection result comes back through onConfirmClicked.
                            selectContactListPage.setOnConfirmClickedListener(MainPage.this);
                            selectContactListPage.show();
                        } else if (item.getItemId() == R.id.lilithchat_sdk_menu_item_search_users) {
                            AddContactPage addContactPage = new AddContactPage(MainPage.this.getContext());
                            addContactPage.show(false);
                        }
                        return true;
                    }
                });
    }

    private void refreshContactsBadge() {
        // The unread count is read on a worker thread. The result is then posted back to the main
        // thread so the badge view is changed there.
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                final int count = UnreadCountDao.getUnreadCount(UnreadCount.UnreadType
                        .NEW_FRIEND_REQUEST, 0L);
                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        if (count > 0) {
                            // The badge is capped for display, for example 100 shows as "99+" and
                            // 42 shows as "42". Zero or negative hides the badge.
                            final String badgeText = count > 99 ? "99+" : String.valueOf(count);
                            contactsBadge.setText(badgeText);
                            contactsBadge.setVisibility(View.VISIBLE);
                        } else {
                            contactsBadge.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    private TextView addTabItem(InnerPage pageView, @DrawableRes int iconDrawableRes, @StringRes int textRes) {
        // Each tab item inflates its own view with no parent. The returned badge TextView belongs
        // to that item, so each tab keeps its own badge.
        View tabItem = getContext().getLayoutInflater().inflate(R.layout.lilithchat_sdk_layout_main_tab_item, null);
        UiConfigs.getInstance().getToolbarStyler().styleTabItem(getContext(), tabItem, iconDrawableRes, textRes);
        addPage(pageView, tabItem);
        return  (TextView) tabItem.findViewById(R.id.lilithchat_sdk_tv_badge);
    }

    @Override
    public void onShow() {
        super.onShow();
        // With no arguments there is nothing to route, so only the default tab is shown.
        if (arguments == null) {
            return;
        }
        // Routing is posted so it runs after the show pass completes. It also runs on every onShow
        // while the same arguments are kept.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    final int navToIndex = arguments.getInt("nav_to_lilith_chat_ui_type");
                    switch (navToIndex) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 8: {
                            JSONObject json = new JSONObject(arguments.getString("nav_to_lilith_chat_ui_param"));
                            long targetId = json.optLong("target_id");

                            // -1 means no message to jump to. When msg_index is absent, key stays
                            // null and the chat opens without an anchor message.
                            long indexMsg = json.optLong("msg_index", -1L);
                            int msgIndexType = json.optInt("msg_index_type", 1);
                            // A msg_index_type of 1 (also the default) is mapped to 2 before the
                            // lookup. Any other value is passed through unchanged.
                            if (msgIndexType == 1) {
                                msgIndexType = 2;
                            }

                            MessageKey key = null;
                            if (indexMsg != -1) {
                                key = MessageStorage.getInstance().getLoader().findKey(msgIndexType, indexMsg, 1, 0);
                            }

                            int convType = 0;
                            // Nav types 1 to 4 map to the same conversation type, and nav type 8
                            // maps to 5. The default branch cannot be reached from the outer
                            // cases.
                            switch (navToIndex) {
                                case 1:
                                    convType = 1;
                                    break;

                                case 2:
                                    convType = 2;
                                    break;

                                case 3:
                                    convType = 3;
                                    break;

                                case 4:
                                    convType = 4;
                                    break;

                                case 8:
                                    convType = 5;
                                    break;

                                default:
                                    return;
                            }

                            ChatPage chatPage = ChatPage.create(MainPage.this.getContext(), ConversationKey.of(convType, targetId), null, null, key);
                            chatPage.show(false);
                            break;
                        }

                        case 9:
                            // Selects the me tab at index 2.
                            MainPage.this.setCurrentPage(2, false);
                            break;

                        case 6: {
                            JSONObject json = new JSONObject(arguments.getString("nav_to_lilith_chat_ui_param"));
                            long userId = json.optLong("target_id");
                            int source = json.optInt("request_source");

                            AddContactSearchPage addContactSearchPage = new AddContactSearchPage(MainPage.this.getContext());
                            addContactSearchPage.presetQuery(userId, source).show(false);
                            break;
                        }

                        case 7:
                            // Switches to the contacts tab at index 1 before pushing the
                            // new-friends page on top of it.
                            MainPage.this.setCurrentPage(1, false);
                            NewFriendsPage newFriendsPage = new NewFriendsPage(MainPage.this.getContext());
                            newFriendsPage.show(false);
                            break;

                        case 1001: {
                            JSONObject json = new JSONObject(arguments.getString("nav_to_lilith_chat_ui_param"));
                            // These lookups use get*, so a missing key throws. The catch below
                            // then logs it, and no page opens.
                            int contentType = json.getInt("contentType");
                            String content = json.getString("content");
                            JSONObject extContent = json.getJSONObject("extContent");

                            if (contentType == 10) {
                                int targetType = json.getInt("otherTargetType");

                                // otherTargetType 1 allows both stranger and group conversations
                                // as forward targets, 2 allows strangers only, and 3 allows groups
                                // only. Any other value allows neither.
                                boolean strangerConv = targetType == 1 || targetType == 2;
                                boolean groupChatConv = targetType == 1 || targetType == 3;
                                boolean isAtAll = json.getBoolean("isMentionAll");

                                JSONArray idsJson = json.optJSONArray("targetIdList");
                                // When targetIdList is absent, targetIds stays null rather than an
                                // empty list.
                                List<Long> targetIds = null;
                                if (idsJson != null) {
                                    targetIds = new ArrayList<Long>();
                                    for (int i = 0 ; i < idsJson.length() ; ++i) {
                                        // optLong gives 0 for an entry that is not numeric, so
                                        // such an entry is added as id 0.
                                        targetIds.add(idsJson.optLong(i));
                                    }
                                }

                                ForwardTargetPage page = ForwardTargetPage.createWithFilters(MainPage.this.getContext(), contentType,
                                        content, strangerConv, groupChatConv, isAtAll, targetIds, extContent);
                                page.show(false);
                            } else {
                                ForwardTargetPage page = ForwardTargetPage.create(MainPage.this.getContext(), contentType, content, extContent);
                                page.show(false);
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onReceiveMessage(MessageEvent mevt) {
        switch (mevt.type) {
            case SET_MESSAGE_UNREAD_COUNT:
                // The payload is cast and unboxed, so a null or non-Integer payload throws here.
                final Integer unreadMessageCount = (Integer) mevt.payload;
                if (unreadMessageCount > 0) {
                    String text = (unreadMessageCount) > 99 ? "99+" : String.valueOf(unreadMessageCount);
                    messagesBadge.setVisibility(View.VISIBLE);
                    messagesBadge.setText(text);
                } else {
                    messagesBadge.setVisibility(View.GONE);
                }
                break;

            case SWITCH_MAIN_PAGE_TAB:
                // A non-Integer payload is ignored. An Integer outside the tab range goes straight
                // to setCurrentPage.
                if (mevt.payload instanceof Integer) {
                    this.setCurrentPage((Integer) mevt.payload, false);
                }
                break;

            case CLEAR_NEW_FRIEND_REQUEST_UNREAD_COUNT:
                contactsBadge.setText("");
                contactsBadge.setVisibility(View.GONE);
                break;

            case RECEIVED_NEW_FRIEND_REQUEST:
                refreshContactsBadge();
                break;
        }
    }

    @Override
    public void onConfirmClicked(List<MemberItem> checkedMembers) {
        // An empty or null selection creates no group.
        if (checkedMembers == null || checkedMembers.size() == 0) {
            return;
        }
        GroupChannelHelper.createGroupChannel(checkedMembers, this.getContext());
    }
}
