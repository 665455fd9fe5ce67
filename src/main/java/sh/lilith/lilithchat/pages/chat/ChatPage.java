/*
 * Builds the screen from a ConversationKey. The constructor resolves the title and avatar, wires
 * the ChatContext click handlers, adapter, voice recorder and event listeners, then loads one page
 * of stored messages, which are drained into items on the main thread. All outgoing messages go
 * through send, which hands them to ChatMessageBroker and appends them right away. Dispatcher
 * events later append incoming messages, redraw on send status changes and retitle groups. Inner
 * pages toggle below the input bar, camera or album results become image messages, and onDestroy
 * undoes the constructor's listener registrations.
 */
package sh.lilith.lilithchat.pages.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InnerPageContainerLayoutName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.friends.FriendListManager;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.common.page.ToolbarContainerPage;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.MessageAdapter;
import sh.lilith.lilithchat.im.MessageFactory2;
import sh.lilith.lilithchat.im.message.MessageItem;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageKey;
import sh.lilith.lilithchat.im.storage.MessageLoader;
import sh.lilith.lilithchat.im.storage.MessageStorage;
import sh.lilith.lilithchat.lib.emotion.EmotionItem;
import sh.lilith.lilithchat.lib.emotion.EmotionSelector;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.util.BitmapUtils2;
import sh.lilith.lilithchat.lib.util.StorageUtils;
import sh.lilith.lilithchat.lib.util.ViewUtils;
import sh.lilith.lilithchat.pages.chat.mention.MentionHelper;
import sh.lilith.lilithchat.pages.chat.menu.EmotionPage;
import sh.lilith.lilithchat.pages.chat.menu.ExtensionMenuPage;
import sh.lilith.lilithchat.pages.chat.voice.VoicePlayControl;
import sh.lilith.lilithchat.pages.chat.voice.VoiceRecordHelper;
import sh.lilith.lilithchat.pages.chat.voice.ui.ContinuousButton;
import sh.lilith.lilithchat.pages.chat.voice.ui.VoiceRecordPanel;
import sh.lilith.lilithchat.pages.command.AtGroupMemberPage;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.GroupMemberItem;
import sh.lilith.lilithchat.providers.SDKFileProvider;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.session.SessionManager;

/**
 * The chat screen of one conversation: its stored messages (from the anchor message or the latest
 * ones), new ones as they arrive, and the input bar sending text, emotions, album and camera
 * images (inner pages below the bar), voice messages (hold to talk) and, in groups, @-mentions.
 */
@InnerPageContainerLayoutName("lilithchat_sdk_layout_chat_menu_container")
@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container", value = "lilithchat_sdk_page_chat")
public class ChatPage extends ToolbarContainerPage implements EventListener, View.OnClickListener, TextWatcher,
        VoiceRecordHelper.VoiceRecordListener, AtGroupMemberPage.ItemSelectListener {
    /**
     * These are the request codes onActivityResult tells apart; any other code, or a result other
     * than RESULT_OK, is ignored after the super call.
     */
    static final int REQUEST_ALBUM = 1;
    static final int REQUEST_CAMERA = 2;
    /**
     * Number of records loadRecord is asked for per loadMessages call.
     */
    private static final int PAGE_SIZE = 30;

    @InjectViewByName("lilithchat_sdk_lv_chat_messages")
    ListView listView;

    @InjectViewByName(value = "lilithchat_sdk_et_chat_input", listenerTypes = TextWatcher.class)
    private EditText inputView;

    @InjectViewByName("lilithchat_sdk_btn_hold_to_talk")
    private ContinuousButton holdToTalkButton;

    @InjectViewByName(value = "lilithchat_sdk_iv_voice_switch", listenerTypes = View.OnClickListener.class)
    private View voiceSwitch;

    @InjectViewByName(value = "lilithchat_sdk_iv_emotion", listenerTypes = View.OnClickListener.class)
    private View emotionButton;

    @InjectViewByName(value = "lilithchat_sdk_iv_ext_menu", listenerTypes = View.OnClickListener.class)
    private View extMenuButton;

    @InjectViewByName(value = "lilithchat_sdk_btn_send", listenerTypes = View.OnClickListener.class)
    private View sendButton;

    @InjectViewByName("lilithchat_sdk_layout_voice_panel_container")
    private ViewGroup voicePanelContainer;

    /**
     * Handed to the adapter through setItems. messageAt, scrollTo, send and the duplicate check in
     * onReceiveMessage treat its positions as the list's positions.
     */
    final List<MessageItem> items = new ArrayList<>();
    private final ConversationKey conversationKey;
    private String name;
    private String avatarUrl;
    private MessageAdapter adapter;
    private ChatContext chatContext;
    private VoiceRecordHelper voiceRecordHelper;
    private EmotionPage emotionPage;
    private ExtensionMenuPage extensionMenuPage;
    /**
     * Set by openCamera and cleared once a REQUEST_CAMERA result is sent. A cancelled capture
     * leaves it set until the next openCamera replaces it.
     */
    private String cameraPath;

    public static ChatPage create(PageActivity context, ConversationKey key, String name, String avatarUrl, MessageKey anchor) {
        return new ChatPage(context, key, name, avatarUrl, anchor);
    }

    private ChatPage(PageActivity context, ConversationKey key, String name, String avatarUrl, MessageKey anchor) {
        super(context);
        this.conversationKey = key;
        ConversationMessage conversation = ConversationMessageDao.getConversationMessage(key.msgType, key.targetId);
        // A passed name or avatar wins, and the stored conversation only fills a null. For
        // example, a null name with a stored senderName gives that sender name, and with no stored
        // conversation the field stays null.
        this.name = name != null || conversation == null ? name : conversation.senderName;
        this.avatarUrl = avatarUrl != null || conversation == null ? avatarUrl : conversation.avatarUrl;

        // a name not known yet shows the target id, as a share card's conversation does: the
        // toolbar then has the title view that fades
        setTitle(this.name != null ? this.name : String.valueOf(key.targetId));
        showCloseButton(true);
        inflateMenu(R.menu.lilithchat_sdk_menu_chat);

        // Two click handlers are supplied: one sends the tapped message's uid to the native side,
        // and the other resends the message. Both find the message through messageAt, so a view
        // without a valid position tag does nothing.
        chatContext = new ChatContext(context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMessage message = messageAt(v);
                if (message != null) {
                    NativeNotifier.sendUidRequest(message.uid);
                }
            }
        }, null, null, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMessage message = messageAt(v);
                if (message != null) {
                    ChatMessageBroker.getInstance().resendMessage(message);
                }
            }
        }, null, null);
        adapter = new MessageAdapter(chatContext);
        adapter.setItems(items);
        listView.setAdapter(adapter);
        VoicePlayControl.getInstance().bindList(listView, adapter);

        TextView titleView = findToolbarTitle();
        // The title fades on scroll only when the toolbar has a TextView child, and
        // findToolbarTitle takes the first one.
        if (titleView != null) {
            listView.setOnScrollListener(new ScrollFadeListener(this, titleView));
        }

        // The helper records for this conversation's type and target. setRecordListener routes
        // finished recordings to onRecordFinish, which sends them as content type 2.
        voiceRecordHelper = new VoiceRecordHelper(context, new VoiceRecordPanel(voicePanelContainer), key.msgType, key.targetId);
        voiceRecordHelper.setRecordListener(this);
        holdToTalkButton.setTouchListener(voiceRecordHelper);
        inputView.setOnKeyListener(new MentionHelper());

        // These five registrations are the ones removeListenerFromAll drops in onDestroy; without
        // that, the dispatcher would keep this page as a listener after it is gone.
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.RECEIVE_NEW_MESSAGE, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.SEND_CHAT_MSG_SUCCEED, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.SEND_CHAT_MSG_FAILED, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.SEND_CHAT_MSG_START_RESENDING, this);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.GROUP_NAME_CHANGED, this);

        // the newest messages; the list's unread notice jumps to the first unread one
        loadMessages(anchor);
    }

    public ConversationKey getConversationKey() {
        return conversationKey;
    }

    /**
     * The player leaves the conversation (another page covers it, or it closes): the list clears its
     * unread count (and tells the game). Not on opening: the list's notice reads the count first.
     */
    @Override
    public void onHide() {
        super.onHide();
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT, conversationKey);
    }

    private TextView findToolbarTitle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.lilithchat_sdk_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                return (TextView) toolbar.getChildAt(i);
            }
        }
        return null;
    }

    private ChatMessage messageAt(View view) {
        Object tag = view.getTag();
        // Rows carry their position as an Integer tag. A missing, non-Integer or out-of-range tag
        // gives null instead of an exception, e.g. a tag of 5 with only 3 items.
        if (!(tag instanceof Integer) || (Integer) tag < 0 || (Integer) tag >= items.size()) {
            return null;
        }
        return items.get((Integer) tag).getMessage();
    }

    private boolean isGroupChat() {
        // The same type set GroupChatListPage lists as group chats; it gates the @ picker and
        // group renames.
        return conversationKey.msgType == 1 || conversationKey.msgType == 4 || conversationKey.msgType == 5;
    }

    /**
     * Loads a page of stored messages from key, or the newest ones when key is null.
     */
    private void loadMessages(MessageKey anchor) {
        // Without an anchor, the loader's findKey picks the start. key is captured because the
        // list scrolls to it once the loaded messages are added.
        final MessageKey key = anchor != null ? anchor : MessageStorage.getInstance().getLoader().findKey(conversationKey.msgType, 0L, 2, 0);
        // Filled by onMessage on whatever thread the loader calls back on, and read only inside
        // the posted runnable after onLoaded.
        final List<ChatMessage> loaded = new ArrayList<>();
        MessageStorage.getInstance().loadMessages(conversationKey, MessageStorage.getInstance().getLoader().loadRecord(key, PAGE_SIZE),
                new MessageLoader.LoadCallback() {
                    @Override
                    public void onMessage(ChatMessage msg) {
                        loaded.add(msg);
                    }

                    @Override
                    public void onLoaded(int total, ChatMessage first, ChatMessage last, MessageLoader.LoadState state) {
                        // the main thread's queue: a post to the page's view while it is being attached can be lost
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                for (ChatMessage msg : loaded) {
                                    // refresh is false while batching, so a single
                                    // notifyDataSetChanged redraws them all before scrolling.
                                    addMessage(msg, false);
                                }
                                adapter.notifyDataSetChanged();
                                scrollTo(key);
                            }
                        });
                    }
                });
    }

    void addMessage(ChatMessage message, boolean refresh) {
        // createItem can return null for a message it makes no row for. Such a message is dropped,
        // so items may hold fewer entries than were loaded.
        MessageItem item = MessageFactory2.createItem(chatContext, message);
        if (item != null) {
            adapter.addMessage(item, refresh, false);
        }
    }

    private void scrollTo(MessageKey key) {
        for (int i = 0; i < items.size(); i++) {
            ChatMessage message = items.get(i).getMessage();
            // Keys are matched with compareTo, so an equal key from another object counts. With no
            // match, the newest row is selected.
            if (message != null && message.getKey().compareTo(key) == 0) {
                listView.setSelection(i);
                return;
            }
        }
        listView.setSelection(items.size() - 1);
    }

    @Override
    public void onReceiveMessage(MessageEvent event) {
        switch (event.type) {
            case RECEIVE_NEW_MESSAGE:
                ChatMessage message = (ChatMessage) event.payload;
                // a message sent here is on the screen already
                if (message != null && message.msgType == conversationKey.msgType
                        && ChatMessage.getTargetId(message) == conversationKey.targetId
                        && (items.isEmpty() || items.get(items.size() - 1).getMessage() != message)) {
                    addMessage(message, true);
                }
                break;
            case SEND_CHAT_MSG_SUCCEED:
            case SEND_CHAT_MSG_FAILED:
            case SEND_CHAT_MSG_START_RESENDING:
                // No row is added here; a redraw shows the message's new state.
                adapter.notifyDataSetChanged();
                break;
            case GROUP_NAME_CHANGED:
                // A payload that isn't a String, or a 1:1 chat, leaves the title unchanged.
                if (event.payload instanceof String && isGroupChat()) {
                    name = (String) event.payload;
                    setTitle(name);
                }
                break;
        }
    }

    /**
     * Sends a message of this conversation (type: 1 text, 2 voice, 3 image) and shows it.
     */
    void send(int contentType, String content, JSONObject ext) {
        // a 1:1 chat with a blacklisted player sends nothing, as for voice
        if (conversationKey.msgType == 2 && FriendListManager.getInstance().containsItem(conversationKey.targetId)) {
            ToastHelper.showToast(getString(R.string.lilithchat_sdk_blacklist_cant_send_msg));
            return;
        }
        // The message carries the current user's uid, and the broker gets this page's name and
        // avatar with it. The message is appended and scrolled to at once, before any send result
        // event arrives.
        ChatMessage message = ChatMessage.create(conversationKey, SessionManager.getInstance().getCurrentUser().uid, contentType, content, ext);
        ChatMessageBroker.getInstance().sendMessage(message, name, avatarUrl);
        addMessage(message, true);
        listView.setSelection(items.size() - 1);
    }

    private void sendImage(String path) {
        JSONObject ext = new JSONObject();
        // With no readable size, ext stays empty and the image is still sent; a JSONException is
        // only printed.
        ImageSize size = BitmapUtils2.getImageSize(path);
        try {
            if (size != null) {
                ext.put("width", size.width);
                ext.put("height", size.height);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(3, path, ext);
    }

    @Override
    public void onRecordFinish(String path, int durationS) {
        JSONObject ext = new JSONObject();
        try {
            // durationS is in seconds and is stored under "duration".
            ext.put("duration", durationS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(2, path, ext);
    }

    /**
     * Takes a photo with the camera app; the result is sent as an image.
     */
    public void openCamera() {
        cameraPath = StorageUtils.createPhotoOutputPath(getContext());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes to cameraPath through a content uri, and
        // FLAG_GRANT_WRITE_URI_PERMISSION lets it do so.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, SDKFileProvider.getUriForFile(getContext(), cameraPath));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getContext().startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA && cameraPath != null) {
            sendImage(cameraPath);
            cameraPath = null;
        } else if (requestCode == REQUEST_ALBUM && data != null) {
            // Each selected path becomes its own image message, in list order; a missing extra
            // sends nothing.
            List<String> images = data.getStringArrayListExtra("result_selected_images");
            for (int i = 0; images != null && i < images.size(); i++) {
                sendImage(images.get(i));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lilithchat_sdk_btn_send) {
            String text = inputView.getText().toString();
            // Only the emptiness test uses the trimmed text. "  hi " is sent with its spaces,
            // while "   " sends nothing and stays in the input.
            if (!TextUtils.isEmpty(text.trim())) {
                send(1, text, null);
                inputView.setText("");
            }
        } else if (id == R.id.lilithchat_sdk_iv_voice_switch) {
            // The hold-to-talk button's visibility is the mode: hidden means text mode, so the
            // click switches to voice, closing any inner page and the keyboard. Switching back
            // only shows the input again.
            boolean toVoice = holdToTalkButton.getVisibility() != View.VISIBLE;
            holdToTalkButton.setVisibility(toVoice ? View.VISIBLE : View.GONE);
            inputView.setVisibility(toVoice ? View.GONE : View.VISIBLE);
            if (toVoice) {
                unsetInnerPage();
                ViewUtils.hideSoftKeyboard(inputView);
            }
        } else if (id == R.id.lilithchat_sdk_iv_emotion) {
            // Built on the first click and reused, so the input binding and listener are set only
            // once.
            if (emotionPage == null) {
                emotionPage = new EmotionPage(this);
                emotionPage.bindInput(inputView);
                // packs that don't go into the input box are sent as emotion messages
                emotionPage.setEmotionListener(new EmotionSelector.OnEmotionSelectedListener() {
                    @Override
                    public void onEmotionSelected(EmotionItem item) {
                        JSONObject ext = new JSONObject();
                        try {
                            ext.put("id", item.getPack().packId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Selections the page passes here go out as content type 6, with the
                        // item's tag as content and its pack id under "id".
                        send(6, item.getTag(), ext);
                    }
                });
            }
            toggleInnerPage(emotionPage);
        } else if (id == R.id.lilithchat_sdk_iv_ext_menu) {
            if (extensionMenuPage == null) {
                extensionMenuPage = new ExtensionMenuPage(this);
            }
            toggleInnerPage(extensionMenuPage);
        }
    }

    private void toggleInnerPage(net.neevek.android.lib.paginize.InnerPage page) {
        // A second click on the button of the open inner page closes it; otherwise the keyboard is
        // hidden before the page opens.
        if (getCurrentInnerPage() == page) {
            unsetInnerPage();
        } else {
            ViewUtils.hideSoftKeyboard(inputView);
            setInnerPage(page);
        }
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.lilithchat_sdk_menu_item_chat_info) {
            ChatInfoPage.newInstance(getContext(), conversationKey.msgType, conversationKey.targetId).show(true);
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * An "@" typed in a group chat opens the member picker.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // count 1 means exactly one character was inserted at start, so only a typed or single
        // pasted "@" opens the picker; pasting "@ab" does not.
        if (count == 1 && isGroupChat() && s.charAt(start) == '@') {
            AtGroupMemberPage page = AtGroupMemberPage.newInstance(getContext(), conversationKey.targetId, conversationKey.msgType);
            page.setItemSelectListener(this);
            page.show(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean hasText = s.length() > 0;
        // The send button and the extension menu button swap places: text present shows send, and
        // empty input shows the menu.
        sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
        extMenuButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSelectGroupMember(GroupMemberItem item, int msgCode) {
        // The token comes from MentionHelper with the member's nickname, and insertMention puts it
        // in place of the typed "@".
        insertMention(MentionHelper.mention(item.nickname));
    }

    @Override
    public void onSelectAtAll() {
        insertMention(MentionHelper.mentionAll());
    }

    /**
     * Puts the mention token at the caret, in place of the "@" typed just before it.
     */
    void insertMention(String token) {
        Editable text = inputView.getText();
        // getSelectionStart is -1 with no selection, so it is clamped to 0 and the token goes at
        // the start.
        int pos = Math.max(inputView.getSelectionStart(), 0);
        // For example, with input "hi @" and the caret at 4, the char at 3 is "@", so 3..4 is
        // replaced by the token. Without a preceding "@", the token is inserted at the caret.
        if (pos > 0 && text.charAt(pos - 1) == '@') {
            text.replace(pos - 1, pos, token);
        } else {
            text.insert(pos, token);
        }
    }

    /**
     * Tells that the user was mentioned in message (content is the mention text); the action jumps
     * to it.
     */
    public void showNotifyAlert(ChatMessage message, String content) {
        // The text is the alert followed by ": " and content, or the alert alone when content is
        // null.
        showJump(getString(R.string.lilithchat_sdk_notify_me_alert, message.getSenderName()) + (content != null ? ": " + content : ""), message);
    }

    /**
     * Tells how many messages came unread; the action jumps to the first of them.
     */
    public void showUnreadCount(int count, ChatMessage firstUnread) {
        // A count of zero or less shows nothing.
        if (count > 0) {
            showJump(getString(R.string.lilithchat_sdk_unread_count, count), firstUnread);
        }
    }

    private void showJump(String text, final ChatMessage message) {
        Snackbar.make(getView(), text, Snackbar.LENGTH_LONG)
                .setAction(R.string.lilithchat_sdk_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null message just dismisses the bar. Otherwise the list selects the
                        // message by key, or the newest row when it is not loaded.
                        if (message != null) {
                            scrollTo(message.getKey());
                        }
                    }
                }).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every dispatcher registration made in the constructor and releases the voice
        // recorder built there.
        MessageDispatcher.getInstance().removeListenerFromAll(this);
        voiceRecordHelper.release();
    }
}
