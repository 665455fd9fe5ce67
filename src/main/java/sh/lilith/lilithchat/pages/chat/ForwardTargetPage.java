/*
 * Lists conversations a prepared message can be forwarded to. A tap sends the message there and
 * opens that chat. A factory stores the message type, content and extra JSON in the page bundle
 * and sets the filter flags. onShow attaches the adapter and calls loadMessages. loadMessages
 * filters conversations on a worker thread and hands the result to the main thread for sorting,
 * display and the empty-state check. The tap handler rebuilds the message from the bundle, may
 * first send a mention-all text, then sends the message and opens the chat page.
 */
package sh.lilith.lilithchat.pages.chat;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.friends.FriendListManager;
import sh.lilith.lilithchat.common.page.ListPage;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;

public class ForwardTargetPage extends ListPage {
    private MessageAdapter adapter;
    /**
     * When true, a tap first sends a text message that mentions all members and carries the share
     * title, then sends the forwarded message.
     */
    private boolean mentionAll;
    /**
     * The adapter reads this list directly; loadMessages replaces it as a whole on the main thread
     * rather than changing it in place.
     */
    private List<ConversationMessage> messages;
    /**
     * Bundle keys are prefixed with the class name. KEY_NAME holds the message type int,
     * KEY_ICON_URL holds the content string, and KEY_EXT_CONTENT holds the extra JSON as text.
     */
    private static final String KEY_NAME = ForwardTargetPage.class.getName() + "_key_name";
    private static final String KEY_ICON_URL = ForwardTargetPage.class.getName() + "_key_iconurl";
    private static final String KEY_EXT_CONTENT = ForwardTargetPage.class.getName() + "_key_extcontent";
    /**
     * The defaults below apply when the page is built through create: strangers and shares are
     * included, and null means no sender restriction for types 1 and 4.
     */
    private boolean includeStrangers = true;
    private boolean includeShares = true;
    private List<Long> targetSenderIds = null;

    /**
     * Keeps a row's child views on the row through setTag, so recycled rows skip findViewById.
     */
    private static class ItemViewHolder {
        private ImageView avatar;
        private Button okButton;
        private TextView subtitle;
        private TextView title;

        private ItemViewHolder() {
        }
    }

    private class MessageAdapter extends BaseAdapter {
        private MessageAdapter() {
        }

        @Override
        public int getCount() {
            return ForwardTargetPage.this.messages.size();
        }

        @Override
        public Object getItem(int i) {
            return ForwardTargetPage.this.messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is simply the position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ItemViewHolder holder;
            View itemView;
            // With no recycled view, a new row is inflated and its content ViewStub is inflated
            // into place before the child views are looked up.
            if (view == null) {
                ItemViewHolder newHolder = new ItemViewHolder();
                View inflatedView = LayoutInflater.from(ForwardTargetPage.this.getContext()).inflate(R.layout.lilithchat_sdk_common_list_item, viewGroup, false);
                ((ViewStub) inflatedView.findViewById(R.id.lilithchat_sdk_vs_content)).inflate();
                newHolder.avatar = (ImageView) inflatedView.findViewById(R.id.lilithchat_sdk_iv_avatar);
                newHolder.title = (TextView) inflatedView.findViewById(R.id.lilithchat_sdk_tv_title);
                newHolder.subtitle = (TextView) inflatedView.findViewById(R.id.lilithchat_sdk_tv_subtitle);
                newHolder.okButton = (Button) inflatedView.findViewById(R.id.lilithchat_sdk_btn_action);
                // 8 is View.GONE; the row's action button is hidden because a tap on the whole row
                // picks the target.
                newHolder.okButton.setVisibility(8);
                inflatedView.setTag(newHolder);
                holder = newHolder;
                itemView = inflatedView;
            } else {
                holder = (ItemViewHolder) view.getTag();
                itemView = view;
            }
            ConversationMessage conversationMessage = (ConversationMessage) getItem(i);
            // Only non-null avatar URLs and sender names are applied to the row.
            if (conversationMessage != null) {
                if (conversationMessage.avatarUrl != null) {
                    BitmapHelper.display(holder.avatar, conversationMessage.avatarUrl);
                }
                if (conversationMessage.senderName != null) {
                    holder.title.setText(conversationMessage.senderName);
                }
            }
            return itemView;
        }
    }

    /**
     * Private, so pages are built through create or createWithFilters, which also fill the bundle.
     */
    private ForwardTargetPage(PageActivity pageActivity) {
        super(pageActivity);
        this.messages = new ArrayList();
        this.mentionAll = false;
    }

    /**
     * extContent must not be null, because its toString is stored in the bundle. targetSenderIds
     * limits conversation types 1 and 4 to those sender ids; null leaves them unrestricted.
     */
    public static ForwardTargetPage createWithFilters(PageActivity pageActivity, int messageType, String content, boolean includeStrangers, boolean includeShares, boolean mentionAll, List<Long> targetSenderIds, JSONObject extContent) {
        ForwardTargetPage forwardTargetPage = new ForwardTargetPage(pageActivity);
        Bundle bundle = forwardTargetPage.getBundle();
        bundle.putInt(KEY_NAME, messageType);
        bundle.putString(KEY_ICON_URL, content);
        bundle.putString(KEY_EXT_CONTENT, extContent.toString());
        forwardTargetPage.includeStrangers = includeStrangers;
        forwardTargetPage.includeShares = includeShares;
        forwardTargetPage.targetSenderIds = targetSenderIds;
        forwardTargetPage.mentionAll = mentionAll;
        return forwardTargetPage;
    }

    /**
     * Stores only the message in the bundle and keeps the default filters, with mention-all off.
     */
    public static ForwardTargetPage create(PageActivity pageActivity, int messageType, String content, JSONObject extContent) {
        ForwardTargetPage forwardTargetPage = new ForwardTargetPage(pageActivity);
        Bundle bundle = forwardTargetPage.getBundle();
        bundle.putInt(KEY_NAME, messageType);
        bundle.putString(KEY_ICON_URL, content);
        bundle.putString(KEY_EXT_CONTENT, extContent.toString());
        return forwardTargetPage;
    }

    @Override
    public void onShow() {
        super.onShow();
        setTitle(R.string.lilithchat_sdk_select_target_title);
        this.adapter = new MessageAdapter();
        getListView().setAdapter(this.adapter);
        // The list is reloaded each time the page is shown, after the adapter has been attached.
        loadMessages();
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    // Loads conversations on a worker thread, keeps those allowed as targets and shows them on the main thread.
    private void loadMessages() {
        ThreadManager.executeOnWorker(new Runnable() {
            @Override
            public void run() {
                // Keeps types 1 and 4 if there is no sender filter or the sender id is listed. It
                // keeps type 2 only with includeStrangers and a sender who is not in the friend
                // list, and type 5 only with includeShares; all other types are dropped. For
                // example, with targetSenderIds = [42], a type 1 conversation from 42 is kept and
                // one from 7 is dropped.
                List<ConversationMessage> allMessages = ConversationMessageDao.getAvailableMessages();
                ArrayList filtered = new ArrayList();
                for (ConversationMessage conversationMessage : allMessages) {
                    if (conversationMessage.msgType == 1 || conversationMessage.msgType == 4) {
                        if (ForwardTargetPage.this.targetSenderIds == null) {
                            filtered.add(conversationMessage);
                        } else if (ForwardTargetPage.this.targetSenderIds.contains(Long.valueOf(conversationMessage.senderId))) {
                            filtered.add(conversationMessage);
                        }
                    } else if (conversationMessage.msgType == 2) {
                        if (ForwardTargetPage.this.includeStrangers && !FriendListManager.getInstance().containsItem(conversationMessage.senderId)) {
                            filtered.add(conversationMessage);
                        }
                    } else if (conversationMessage.msgType == 5 && ForwardTargetPage.this.includeShares) {
                        filtered.add(conversationMessage);
                    }
                }
                // The list is swapped in on the main thread, so the adapter never sees a
                // half-built list and the views are updated on the thread that owns them.
                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        ForwardTargetPage.this.messages = filtered;
                        // Sorting happens before notifyDataSetChanged so the list view draws the
                        // final order.
                        ForwardTargetPage.this.sortMessages();
                        ForwardTargetPage.this.adapter.notifyDataSetChanged();
                        ForwardTargetPage.this.updateEmptyState();
                    }
                });
            }
        });
    }

    // Sticky conversations first, then newest first.
    private void sortMessages() {
        // Lists of zero or one item need no sort.
        if (this.messages.size() > 1) {
            Collections.sort(this.messages, new Comparator() {
                @Override
                public int compare(Object first, Object second) {
                    return compareMessages((ConversationMessage) first, (ConversationMessage) second);
                }

                // Stickiness decides first, so a sticky conversation at time 100 comes before a
                // non-sticky one at time 200. Between two conversations that are both sticky or
                // both not, time 200 comes before time 100. Equal entries return 0, and
                // Collections.sort is stable, so they keep the order the DAO returned.
                public int compareMessages(ConversationMessage conversationMessage, ConversationMessage otherMessage) {
                    int sticky = conversationMessage.isSticky ? 1 : 0;
                    int otherSticky = otherMessage.isSticky ? 1 : 0;
                    if (sticky > otherSticky) {
                        return -1;
                    }
                    if (sticky < otherSticky) {
                        return 1;
                    }
                    long timestamp = conversationMessage.timestamp;
                    long otherTimestamp = otherMessage.timestamp;
                    if (timestamp > otherTimestamp) {
                        return -1;
                    }
                    return timestamp < otherTimestamp ? 1 : 0;
                }
            });
        }
    }

    /**
     * An empty adapter shows the no-messages error view. Otherwise the content is shown only if it
     * is not already visible.
     */
    private void updateEmptyState() {
        if (this.adapter.getCount() == 0) {
            showError(R.string.lilithchat_sdk_no_messages, false, 0, R.drawable.lilithchat_sdk_icon_no_data);
        } else if (!isContentShown()) {
            showContent();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String avatarUrl;
        // The position is used directly as an index into messages.
        ConversationMessage conversationMessage = this.messages.get(position);
        if (conversationMessage == null) {
            return;
        }
        final int msgType = conversationMessage.msgType;
        // The conversation's senderId serves as the target id of the key for both messages sent
        // below.
        final ConversationKey key = ConversationKey.of(msgType, conversationMessage.senderId);
        if (this.mentionAll) {
            try {
                // The share title comes from the stored extra JSON; optString gives "" when there
                // is no title.
                JSONObject extContent = new JSONObject(getBundle().getString(KEY_EXT_CONTENT));
                JSONObject mentionExtra = new JSONObject();
                mentionExtra.put("chat_mention_all_members", true);
                mentionExtra.put("chat_mention_all_members_with_share_message", true);
                String title = extContent.optString("title");
                Resources resources = getResources();
                int mentionAllText = R.string.lilithchat_sdk_mention_all_members;
                // Sends a type 1 text of the localized mention-all label, a space and the title,
                // for example "<label> Weekly event"; the two flags in mentionExtra mark it as a
                // mention-all tied to a share.
                ChatMessage mentionMessage = ChatMessage.create(key, SessionManager.getInstance().getCurrentUser().uid, 1, String.format("%s %s", resources.getString(mentionAllText), title), mentionExtra);
                // Without a stored conversation, the name and avatar sent with the mention message
                // stay empty strings, while the forwarded message below uses null.
                String targetName = "";
                String targetAvatarUrl = targetName;
                ConversationMessage lastMessage = ConversationMessageDao.getConversationMessage(msgType, key.targetId);
                if (lastMessage != null) {
                    targetName = lastMessage.senderName;
                    targetAvatarUrl = lastMessage.avatarUrl;
                }
                ChatMessageBroker.getInstance().sendMessage(mentionMessage, targetName, targetAvatarUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // The forwarded message is rebuilt from the bundle values set by the factory.
            int messageType = getBundle().getInt(KEY_NAME);
            String content = getBundle().getString(KEY_ICON_URL);
            JSONObject extContent = new JSONObject(getBundle().getString(KEY_EXT_CONTENT));
            ChatMessage message = ChatMessage.create(key, SessionManager.getInstance().getCurrentUser().uid, messageType, content, extContent);
            ConversationMessage lastMessage = ConversationMessageDao.getConversationMessage(msgType, conversationMessage.senderId);
            String senderName = null;
            if (lastMessage != null) {
                senderName = lastMessage.senderName;
                avatarUrl = lastMessage.avatarUrl;
            } else {
                avatarUrl = null;
            }
            ChatMessageBroker.getInstance().sendMessage(message, senderName, avatarUrl);
            // The chat page opens only after the message has been handed to the broker; a JSON
            // failure above skips both steps.
            ChatPage.create(getContext(), key, senderName, avatarUrl, null).show(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
