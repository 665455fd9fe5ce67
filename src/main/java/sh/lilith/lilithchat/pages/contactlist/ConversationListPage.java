package sh.lilith.lilithchat.pages.contactlist;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.neevek.android.lib.paginize.ViewWrapper;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.db.ConversationCleaner;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.groupchannel.GroupChannelHelper;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.notify.SdkPreferences;
import sh.lilith.lilithchat.common.page.InnerStatePage;
import sh.lilith.lilithchat.common.page.OptionMenuPage;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.ConversationRecord;
import sh.lilith.lilithchat.im.storage.MessageKey;
import sh.lilith.lilithchat.im.storage.MessageLoader;
import sh.lilith.lilithchat.im.storage.MessageStorage;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.task.Continuation;
import sh.lilith.lilithchat.lib.task.Task2;
import sh.lilith.lilithchat.lib.task.TaskBody;
import sh.lilith.lilithchat.lib.task.TaskEmitter;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.ui.OverScrollListView;
import sh.lilith.lilithchat.pages.chat.ChatPage;
import sh.lilith.lilithchat.pages.main.conversation.ConversationAdapter;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.UserSync;

@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container", value = "lilithchat_sdk_page_common_listview")
public class ConversationListPage extends InnerStatePage
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EventListener {

    @SuppressWarnings("Convert2Diamond")
    protected List<ConversationMessage> conversationMessages = new ArrayList<ConversationMessage>(50);

    @InjectViewByName(value = "lilithchat_sdk_lv_general_list", listenerTypes = {AdapterView.OnItemClickListener.class, AdapterView.OnItemLongClickListener.class})
    private OverScrollListView listView;

    private ConversationAdapter adapter;
    protected UserInfo2 userSession;
    private Parcelable pendingListState;

    @InjectViewByName("lilithchat_sdk_layout_network_notice")
    private View networkNoticeView;


    public ConversationListPage(ViewWrapper parent) {
        super(parent);
        initialize();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(listStateKey, listView.onSaveInstanceState());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        pendingListState = savedState.getParcelable(listStateKey);
    }

    @SuppressWarnings("deprecation")
    private void initialize() {
        userSession = SessionManager.getInstance().getCurrentUser();

        adapter = new ConversationAdapter(getContext());

        listView.setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            listView.setBackgroundColor(getResources().getColor(android.R.color.white, getContext().getTheme()));
        } else {
            listView.setBackgroundColor(getResources().getColor(android.R.color.white));
        }

        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.USER_SESSION_INITIALIZED, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.CHANGE_RECEIVE_NOTIFICATION_SETTING, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.GROUP_NAME_CHANGED, this);

        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.NETWORK_STATE_CONNECTED, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.NETWORK_STATE_CONNECT_FAILED, this);

        showLoading(false);
        reloadConversations();

        final UserInfo2 userSession = SessionManager.getInstance().getCurrentUser();

        UserSync.fetchChatList(userSession.uid);
    }

    private void reloadConversations() {
        ThreadManager.executeOnWorker(new Runnable() {
            @Override
            public void run() {
                final List<ConversationMessage> conversations = ConversationMessageDao.getAvailableMessages();

                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        conversationMessages = conversations;
                        sortMessages();
                        adapter.setMessages(conversations);
                        adapter.notifyDataSetChanged();

                        if (pendingListState != null) {
                            listView.onRestoreInstanceState(pendingListState);
                            pendingListState = null;
                        }

                        updateEmptyState();
                        updateTotalUnread();
                    }
                });
                refreshConversationInfo(conversations);
            }
        });
    }

    private void setNetworkNoticeVisible(boolean showNetworkNotice) {
        if (networkNoticeView == null) {
            return;
        }

        if (showNetworkNotice) {
            networkNoticeView.setVisibility(View.VISIBLE);
        } else {
            networkNoticeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShown() {
        super.onShown();

        setNetworkNoticeVisible(false);
    }

    @Override
    public void onHidden() {
        super.onHidden();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.USER_SESSION_INITIALIZED, this);
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE, this);
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, this);
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT, this);
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.CHANGE_RECEIVE_NOTIFICATION_SETTING, this);
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.GROUP_NAME_CHANGED, this);

        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.NETWORK_STATE_CONNECTED, this);
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.NETWORK_STATE_CONNECT_FAILED, this);
    }

    private void updateEmptyState() {
        if (adapter.getCount() == 0) {
            showError(R.string.lilithchat_sdk_no_messages, false, 0, R.drawable.lilithchat_sdk_icon_no_data);
        } else if (!isContentShown()) {
            showContent(false);
        }
    }

    private void sortMessages() {
        if (conversationMessages.size() > 1) {
            Collections.sort(conversationMessages, conversationComparator);
        }
    }

    private void upsertMessage(ConversationMessage msg) {
        int index = conversationMessages.indexOf(msg);
        if (index != -1) {
            ConversationMessage m = conversationMessages.get(index);
            if (msg.notifyMe) {
                m.notifyMe = true;
                m.notifyMeMsgIndex = msg.notifyMeMsgIndex;
                m.notifyMeContent = msg.notifyMeContent;
            }

            m.msgType = msg.msgType;
            m.senderId = msg.senderId;
            m.contentType = msg.contentType;
            m.avatarUrl = msg.avatarUrl;
            m.senderName = msg.senderName;
            m.content = msg.content;
            m.recvMsgSetting = msg.recvMsgSetting;
            m.extSetting = msg.extSetting;
            m.unreadCount = msg.unreadCount;
            m.unreadIndex = msg.unreadIndex;
            m.timestamp = msg.timestamp;
            m.isSticky = msg.isSticky;
            m.draft = msg.draft;
            m.uid = msg.uid;
        } else {
            conversationMessages.add(msg);
        }

        sortMessages();
        adapter.notifyDataSetChanged();

        if (msg.isUnreadCounted() && msg.unreadCount > 0) {
            updateTotalUnread();
        }

        updateEmptyState();
    }

    public ConversationMessage removeMessage(int index) {
        if (index >= 0 && index < conversationMessages.size()) {
            ConversationMessage m = conversationMessages.remove(index);
            adapter.notifyDataSetChanged();

            if (m.isUnreadCounted() && m.unreadCount > 0) {
                updateTotalUnread();
            }

            ConversationCleaner.deleteConversation(m);
            return m;
        }
        return null;
    }

    public void toggleSticky(int index) {
        if (index >= 0 && index < conversationMessages.size()) {
            final ConversationMessage conversation = conversationMessages.get(index);
            conversation.isSticky = !conversation.isSticky;

            if (conversation.isSticky) {
                conversation.timestamp = System.currentTimeMillis();
            }

            sortMessages();
            ThreadManager.execute(new Runnable() {
                @Override
                public void run() {
                    ConversationMessageDao.updateSticky(conversation);
                }
            });
            adapter.notifyDataSetChanged();
        }
    }


    private void zeroOutUnreadCount(ConversationKey conversationKey) {
        if (conversationKey == null) {
            return;
        }
        for (int i = 0; i < conversationMessages.size(); ++i) {
            final ConversationMessage conversation = conversationMessages.get(i);
            if (conversation.msgType == conversationKey.msgType && conversation.senderId == conversationKey.targetId) {
                if (conversation.unreadCount > 0) {
                    conversation.unreadCount = 0;
                    conversation.notifyMe = false;
                    ThreadManager.executeOnWorker(new Runnable() {
                        @Override
                        public void run() {
                            ConversationMessageDao.clearUnread(conversation);
                            if (conversation.recvMsgSetting <= 0) {
                                ChatMessageBroker.getInstance().showUnreadNotification();
                            }
                        }
                    });

                    adapter.notifyDataSetChanged();

                    if (conversation.isUnreadCounted()) {
                        updateTotalUnread();
                    }
                }
                return;
            }
        }
    }

    protected void updateTotalUnread() {
        if (userSession == null || !userSession.isLoggedIn()) {
            return;
        }

        int totalUnread = 0;
        for (int i = 0; i < conversationMessages.size(); ++i) {
            ConversationMessage cm =  conversationMessages.get(i);
            totalUnread += (cm.isUnreadCounted() ? cm.unreadCount : 0);
        }
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.SET_MESSAGE_UNREAD_COUNT, Integer.valueOf(totalUnread));
    }

    private void openChat(final ConversationMessage conversation) {
        final ChatPage chatPage = ChatPage.create(getContext(),
                ConversationKey.of(conversation.msgType, conversation.senderId), conversation.senderName, conversation.avatarUrl, null);

        chatPage.show(true);

        final ConversationKey conversationKey = ConversationKey.of(conversation.msgType, conversation.senderId);

        if (conversation.notifyMe && conversation.notifyMeMsgIndex != -1L) {
            MessageKey key = conversation.toNotifyMessageKey();
            ConversationRecord record = MessageStorage.getInstance().getLoader().loadRecord(key, 1);
            MessageStorage.getInstance().loadMessages(conversationKey, record, new MessageLoader.LoadCallback() {
                @Override
                public void onMessage(final ChatMessage chatMessage) {
                    ThreadManager.post(new Runnable() {
                        @Override
                        public void run() {
                            chatPage.showNotifyAlert(chatMessage, conversation.notifyMeContent);
                        }
                    });
                }

                @Override
                public void onLoaded(int msgType, ChatMessage msg, ChatMessage currentMessage, MessageLoader.LoadState state) {
                }
            });
        } else {
            MessageKey key = conversation.toMessageKey();
            ConversationRecord record = MessageStorage.getInstance().getLoader().loadRecord(key, 1);
            MessageStorage.getInstance().loadMessages(conversationKey, record, new MessageLoader.LoadCallback() {
                @Override
                public void onMessage(final ChatMessage chatMessage) {
                    ThreadManager.post(new Runnable() {
                        @Override
                        public void run() {
                            chatPage.showUnreadCount(conversation.unreadCount, chatMessage);
                        }
                    });
                }

                @Override
                public void onLoaded(int msgType, ChatMessage msg, ChatMessage currentMessage, MessageLoader.LoadState state) {
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ConversationMessage conversationMessage = (ConversationMessage) parent.getItemAtPosition(position);
        if (conversationMessage == null) {
            return;
        }

        // the support conversation is opened through the SDK instead of a chat page
        if (conversationMessage.msgType == 3
                && conversationMessage.senderId == 10000L) {
            addSupportConversation();
        } else {
            openChat(conversationMessage);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        ConversationMessage conversationMessage = (ConversationMessage) listView.getItemAtPosition(position);
        OptionMenuPage menuPage = new OptionMenuPage(getContext());
        menuPage
                .addItem(getString(conversationMessage.isSticky
                                ? R.string.lilithchat_sdk_remove_from_top
                                : R.string.lilithchat_sdk_sticky_on_top),
                        false
                )
                .addItem(
                        getString(R.string.lilithchat_sdk_delete),
                        true
                )
                .setOnOptionMenuItemClickListener(new OptionMenuPage.OnOptionMenuItemClickListener() {
                    @Override
                    public void onOptionMenuItemClicked(int menuIndex) {
                        switch (menuIndex) {
                            case 0: {
                                toggleSticky(position - listView.getHeaderViewsCount());
                                break;
                            }
                            case 1: {
                                removeMessage(position - listView.getHeaderViewsCount());
                                updateEmptyState();
                                break;
                            }
                        }
                    }
                }).showMenu((Object) null);

        return true;
    }

    @Override
    public void onReceiveMessage(MessageEvent message) {
        switch (message.type) {
            case USER_SESSION_INITIALIZED: {
                reloadConversations();
                break;
            }
            case RECEIVED_NEW_CONVERSATION_MESSAGE: {
                upsertMessage((ConversationMessage) message.payload);
                break;
            }
            case REFRESH_CONVERSATION_MESSAGE_LIST: {
                boolean full = (Boolean) message.payload;
                if (full) {
                    reloadConversations();
                } else {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT: {
                Logger.info(">>>>>>>>>>>>>>>>>> ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT: %s", this);
                zeroOutUnreadCount((ConversationKey) message.payload);
                break;
            }
            case CHANGE_RECEIVE_NOTIFICATION_SETTING: {
                boolean receiving = (Boolean) message.payload;
                if (receiving) {
                    if (conversationMessages != null && conversationMessages.size() > 0) {
                        updateTotalUnread();
                    }
                } else {
                    MessageDispatcher.getInstance().post(MessageEvent.MessageType.SET_MESSAGE_UNREAD_COUNT, Integer.valueOf(0));
                }
                adapter.notifyDataSetChanged();
                break;
            }
            case GROUP_NAME_CHANGED: {
                reloadConversations();
                break;
            }
            case NETWORK_STATE_CONNECTED: {
                setNetworkNoticeVisible(false);
                break;
            }
            case NETWORK_STATE_CONNECT_FAILED: {
                setNetworkNoticeVisible(true);
                break;
            }
        }
    }

    private void addSupportConversation() {
        ConversationMessage message = new ConversationMessage();
        message.msgType = 3;
        message.senderId = 10000L;
        message.senderName = getResources().getString(R.string.lilithchat_sdk_contact_support);
        message.timestamp = System.currentTimeMillis();

        ConversationMessageDao.setTimestamp(message.msgType, message.senderId, message.timestamp);
        ConversationMessageDao.setSenderName(message.msgType, message.senderId, message.senderName);

        MessageDispatcher.getInstance().post(MessageEvent.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, Boolean.valueOf(true));

        NativeNotifier.sendEmptyType3();
    }

    private void refreshConversationInfo(List<ConversationMessage> conversation) {
        SharedPreferences sp = SdkPreferences.getPreferences(getContext());

        // refresh sender names and avatars at most once every 15 minutes
        long refreshTimestamp = sp.getLong("refresh_conv_msg_timestamp", 0);
        if (System.currentTimeMillis() - refreshTimestamp < 15 * 60 * 1000L) {
            return;
        }

        sp.edit().putLong("refresh_conv_msg_timestamp", System.currentTimeMillis()).apply();

        List<Task2<Object>> tasks = new ArrayList<Task2<Object>>();
        for (ConversationMessage message : conversation) {
            if (message.msgType == 2) {
                tasks.add(fetchUserInfo(message));
            } else if (message.msgType == 1 || message.msgType == 4) {
                tasks.add(fetchGroupInfo(message));
            } else if (message.msgType == 5) {
                tasks.add(fetchGroupInfoAndMembers(message));
            }
        }

        Task2.all(tasks.toArray()).then(new Continuation<Object[]>() {
            @Override
            public Object[] apply(Object[] obj) {
                Logger.info(">>>>>> refresh list after updating all conversation messages: %s", adapter);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return null;
            }
        });
    }

    private Task2<Object> fetchUserInfo(final ConversationMessage conversation) {
        return Task2.create(new TaskBody<Object>() {
            @Override
            public void run(final TaskEmitter<Object> taskEmitter) {
                ApiRequests.fetchUserBasicInfo(conversation.senderId, false, true, new JsonResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject data, boolean fromMemoryCache, int statusCode, int errCode, String errMsg) {
                        if (errCode == 0 && data != null) {
                            if (TextUtils.isEmpty(conversation.senderName)
                                    || !conversation.senderName.equals(data.optString("nickname"))
                                    || TextUtils.isEmpty(conversation.avatarUrl)
                                    || !conversation.avatarUrl.equals(data.optString("avatar_url"))) {
                                conversation.senderName = data.optString("nickname");
                                conversation.avatarUrl = data.optString("avatar_url");
                                ConversationMessageDao.setSenderNameAndAvatar(
                                        conversation.msgType, conversation.senderId, conversation.senderName, conversation.avatarUrl);
                            }
                        }
                        taskEmitter.emit(null);
                    }
                });
            }
        });
    }

    private Task2<Object> fetchGroupInfo(final ConversationMessage conversation) {
        return Task2.create(new TaskBody<Object>() {
            @Override
            public void run(final TaskEmitter<Object> taskEmitter) {
                ApiRequests.fetchGroupBasicInfo(conversation.senderId, false, new JsonResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject data, boolean fromMemoryCache, int statusCode, int errCode, String errMsg) {
                        if (errCode == 0 && data != null) {
                            if (TextUtils.isEmpty(conversation.senderName)
                                    || !conversation.senderName.equals(data.optString("group_name"))
                                    || TextUtils.isEmpty(conversation.avatarUrl)
                                    || !conversation.avatarUrl.equals(data.optString("group_avatar_url"))) {
                                conversation.senderName = data.optString("group_name");
                                conversation.avatarUrl = data.optString("group_avatar_url");
                                ConversationMessageDao.setSenderNameAndAvatar(
                                        conversation.msgType, conversation.senderId, conversation.senderName, conversation.avatarUrl);
                            }
                        }
                        taskEmitter.emit(null);
                    }
                });
            }
        });
    }

    private Task2<Object> fetchGroupInfoAndMembers(final ConversationMessage conversation) {
        return Task2.create(new TaskBody<Object>() {
            @Override
            public void run(final TaskEmitter<Object> taskEmitter) {
                ApiRequests.fetchChannelInfo(conversation.senderId, false, new JsonResponseCallback<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject data, boolean fromMemoryCache, int statusCode, int errCode, String errMsg) {
                        if (errCode == 0 && data != null) {
                            String name = data.optString("name");
                            JSONArray members = data.optJSONArray("members");
                            List<Long> members_uid = new ArrayList<Long>();
                            for (int i = 0; members != null && i < members.length(); i++) {
                                JSONObject member = members.optJSONObject(i);
                                if (member != null) {
                                    members_uid.add(member.optLong("uid"));
                                }
                            }
                            String avatar_url = GroupChannelHelper.joinAvatarUrls(members_uid);

                            if (TextUtils.isEmpty(conversation.senderName)
                                    || !conversation.senderName.equals(name)
                                    || TextUtils.isEmpty(conversation.avatarUrl)
                                    || !conversation.avatarUrl.equals(avatar_url)) {
                                conversation.senderName = name;
                                conversation.avatarUrl = avatar_url;
                                ConversationMessageDao.setSenderNameAndAvatar(
                                        conversation.msgType, conversation.senderId, conversation.senderName, conversation.avatarUrl);
                            }
                        }
                        taskEmitter.emit(null);
                    }
                });
            }
        });
    }

    private static ConversationComparator conversationComparator = new ConversationComparator();

    // sticky conversations first, then newest first
    private static class ConversationComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByStickyAndTime((ConversationMessage) lhs, (ConversationMessage) rhs);
        }

        public int compareByStickyAndTime(ConversationMessage lhs, ConversationMessage rhs) {
            int isStickyLhs = lhs.isSticky ? 1 : 0;
            int isStickyRhs = rhs.isSticky ? 1 : 0;
            if (isStickyLhs > isStickyRhs) {
                return -1;
            } else if (isStickyLhs < isStickyRhs) {
                return 1;
            }

            long value0 = lhs.timestamp;
            long value1 = rhs.timestamp;
            if (value0 > value1) {
                return -1;
            } else if (value0 < value1) {
                return 1;
            }
            return 0;
        }
    }

    private static final String listStateKey = ConversationListPage.class.getName() + "_listview_state";
}
