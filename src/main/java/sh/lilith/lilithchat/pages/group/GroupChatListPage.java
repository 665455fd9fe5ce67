/*
 * Each onShow rebuilds the list from the stored conversations, keeping only group types, and the
 * adapter reads that same list. A tap turns the row's conversation into a ConversationKey and
 * opens ChatPage with no anchor, so the chat loads from the newest messages.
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

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.page.ListPage;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.pages.chat.ChatPage;
import sh.lilith.lilithchat.pojo.ConversationMessage;

/**
 * The user's group chats (the local group and channel conversations, types 1, 4 and 5); a tap
 * opens the chat.
 */
public class GroupChatListPage extends ListPage {
    /**
     * Owned by this page, shared with GroupAdapter, and refilled only in onShow.
     */
    private final List<ConversationMessage> groups = new ArrayList<>();
    private final GroupAdapter adapter = new GroupAdapter();

    public GroupChatListPage(PageActivity context) {
        super(context);
        setTitle(R.string.lilithchat_sdk_group_chats);
        getListView().setAdapter(adapter);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Cleared first so a returning page doesn't repeat rows; the types kept are the same ones
        // ChatPage's isGroupChat accepts.
        groups.clear();
        for (ConversationMessage conversation : ConversationMessageDao.getAvailableMessages()) {
            if (conversation.msgType == 1 || conversation.msgType == 4 || conversation.msgType == 5) {
                groups.add(conversation);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ConversationMessage conversation = (ConversationMessage) parent.getItemAtPosition(position);
        if (conversation != null) {
            // The conversation's senderId is used as the target id, and its name and avatar are
            // passed so ChatPage doesn't fall back to its own lookup for them.
            ChatPage.create(getContext(), ConversationKey.of(conversation.msgType, conversation.senderId),
                    conversation.senderName, conversation.avatarUrl, null).show(true);
        }
    }

    private class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the conversation's senderId, the same id the click uses as the chat
            // target.
            return groups.get(position).senderId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The contact row layout is reused, and its header and checkbox are hidden once at
                // inflation. Recycled rows keep them hidden because nothing here shows them again.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lilithchat_sdk_page_select_contact_list_item, parent, false);
                convertView.findViewById(R.id.lilithchat_sdk_tv_contact_item_header).setVisibility(View.GONE);
                convertView.findViewById(R.id.lilithchat_sdk_cb_select_contact).setVisibility(View.GONE);
            }
            ConversationMessage conversation = groups.get(position);
            ((TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_contact_name)).setText(conversation.senderName);
            // Rows are rebound on every call, so recycled views get this conversation's name and
            // avatar, with the default avatar resource passed along.
            GlideImageHelper.loadImage((ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_contact_avatar), conversation.avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
            return convertView;
        }
    }
}
