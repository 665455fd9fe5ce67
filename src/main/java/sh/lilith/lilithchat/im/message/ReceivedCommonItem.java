/*
 * Template for incoming message rows: it inflates a common outer layout with sender avatar, name,
 * badge, avatar frame and three role labels with icons, fills its ViewStub with the subclass's
 * content layout, and lets the subclass cache its content views in a holder of type T. On each
 * bind it first clears every sender decoration left from a recycled view, then, for some message
 * kinds, fills roles, badge and frame from UserInfoCache together with a chat or group config, and
 * finally loads the avatar.
 */
package sh.lilith.lilithchat.im.message;

import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.uiconfig.ChatConfigManager;
import sh.lilith.lilithchat.common.uiconfig.GroupConfigManager;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

public abstract class ReceivedCommonItem<T extends ReceivedCommonItem.CommonHolder>
        extends MessageItem {
    private ChatMessage message;

    public ReceivedCommonItem(ChatContext context, ChatMessage message, MessageType type) {
        super(context, type);
        this.message = message;
    }

    @Override
    public View createView() {
        // The holder is created before inflation so that both the outer views and, through
        // bindContent, the content views land in it.
        T viewHolder = createHolder();

        View view = getInflater().inflate(getOuterLayoutId(), null);
        viewHolder.avatar = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_sender_avatar);
        viewHolder.avatarFrame = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_sender_avatar_frame);
        viewHolder.senderName = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_sender_name);
        viewHolder.badge = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_sender_badge);
        viewHolder.position1Text = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_sender_position1);
        viewHolder.position2Text = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_sender_position2);
        viewHolder.position3Text = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_sender_position3);
        viewHolder.position1Icon = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_sender_position1);
        viewHolder.position2Icon = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_sender_position2);
        viewHolder.position3Icon = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_sender_position3);

        // Avatar and senderName are used without null checks here, in bindPosition and in
        // bindViewHolder, so every outer layout must contain them; the other sender views are
        // checked for null before use.
        viewHolder.avatar.setOnClickListener(getChatContext().getAvatarClickListener());
        viewHolder.avatar.setOnLongClickListener(getChatContext().getAvatarLongClickListener());

        ViewStub viewStub = (ViewStub) view.findViewById(R.id.lilithchat_sdk_vs_content);
        viewStub.setLayoutResource(getContentLayoutId());
        // The stub must be inflated before bindContent, which looks up the content views from the
        // root view.
        viewStub.inflate();
        bindContent(view, viewHolder);

        // MessageAdapter.getView reads this tag back as the ViewHolder.
        view.setTag(viewHolder);

        return view;
    }

    @LayoutRes
    protected int getOuterLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_received_outer_common;
    }

    protected abstract T createHolder();

    @LayoutRes
    protected abstract int getContentLayoutId();

    protected abstract void bindContent(View contentView, T holder);

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        // Any holder not derived from CommonHolder is rejected with IllegalArgumentException
        // before anything is bound.
        if (!(viewHolder instanceof CommonHolder)) {
            throw new IllegalArgumentException("viewHolder is not inherited from " +
                    CommonHolder.class);
        }

        CommonHolder holder = (CommonHolder) viewHolder;

        ChatMessage message = getMessage();
        holder.senderName.setText(message.getSenderName());

        // Every decoration is hidden or cleared first because views are recycled; without this a
        // previous sender's badge, frame or roles would stay visible.
        if (holder.badge != null) {
            holder.badge.setVisibility(View.GONE);
        }
        if (holder.avatarFrame != null) {
            holder.avatarFrame.setVisibility(View.GONE);
        }
        if (holder.position3Text != null) {
            holder.position3Text.setVisibility(View.GONE);
        }
        if (holder.position2Text != null) {
            holder.position2Text.setVisibility(View.GONE);
        }
        if (holder.position1Text != null) {
            holder.position1Text.setVisibility(View.GONE);
        }
        if (holder.position1Icon != null) {
            holder.position1Icon.setImageDrawable(null);
        }
        if (holder.position2Icon != null) {
            holder.position2Icon.setImageDrawable(null);
        }
        if (holder.position3Icon != null) {
            holder.position3Icon.setImageDrawable(null);
        }

        // Only msgType codes 4, 2, 1 and 5 get roles, badge and frame; any other code goes
        // straight to the avatar.
        if (message.msgType == 4
                || message.msgType == 2 ||
                message.msgType == 1 ||
                message.msgType == 5) {
            UserBasicInfo basicInfo = UserInfoCache.getInstance().getUserInfo(message.uid);
            if (basicInfo != null) {
                GroupConfigManager.GroupConfig config;
                // Code 2 reads the single chat config, every other code reads the group config for
                // the message's targetId.
                if (message.msgType == 2) {
                    config = ChatConfigManager.getInstance().getConfig();
                } else {
                    config = GroupConfigManager.getInstance().getConfig(message.targetId);
                }
                if (config != null) {
                    // Each configured position key is looked up in the sender's roles; its text is
                    // shown only when the content is non-null, and its icon is loaded only when
                    // bgUrl is non-null.
                    Map<String, UserBasicInfo.RoleEntry> map = basicInfo.getRoles();
                    if (config.firstPosition != null) {
                        UserBasicInfo.RoleEntry entry = map.get(config.firstPosition);
                        if (entry != null) {
                            if (entry.content != null) {
                                holder.position1Text.setVisibility(View.VISIBLE);
                                holder.position1Text.setText(entry.content);
                            }
                            if (entry.bgUrl != null) {
                                BitmapHelper.display(holder.position1Icon, entry.bgUrl);
                            }
                        }
                    }
                    if (config.secondPosition != null) {
                        UserBasicInfo.RoleEntry entry = map.get(config.secondPosition);
                        if (entry != null) {
                            if (entry.content != null) {
                                holder.position2Text.setVisibility(View.VISIBLE);
                                holder.position2Text.setText(entry.content);
                            }
                            if (entry.bgUrl != null) {
                                BitmapHelper.display(holder.position2Icon, entry.bgUrl);
                            }
                        }
                    }
                    if (config.thirdPosition != null) {
                        UserBasicInfo.RoleEntry entry = map.get(config.thirdPosition);
                        if (entry != null) {
                            if (entry.content != null) {
                                holder.position3Text.setVisibility(View.VISIBLE);
                                holder.position3Text.setText(entry.content);
                            }
                            if (entry.bgUrl != null) {
                                BitmapHelper.display(holder.position3Icon, entry.bgUrl);
                            }
                        }
                    }
                } else if (holder.position3Text != null && !TextUtils.isEmpty(basicInfo.title)
                        && message.msgType != 1) {
                    holder.position3Text.setVisibility(View.VISIBLE);
                    holder.position3Text.setText("<" + basicInfo.title + ">");
                }
                if (holder.badge != null && !TextUtils.isEmpty(basicInfo.badgeUrl)) {
                    holder.badge.setVisibility(View.VISIBLE);
                    // Passes -1 where the avatar load passes a default drawable resource.
                    GlideImageHelper.loadImage(holder.badge, basicInfo.badgeUrl, -1);
                }

                if (holder.avatarFrame != null && !TextUtils.isEmpty(basicInfo.avatarFrameUrl)) {
                    holder.avatarFrame.setVisibility(View.VISIBLE);
                    BitmapHelper.display(holder.avatarFrame, basicInfo.avatarFrameUrl);
                }
            }
        }


        //设置用户头像
        if (holder.avatar != null) {
            // The avatar is loaded on every bind, with the default avatar drawable passed
            // alongside the URL.
            GlideImageHelper.loadImage(holder.avatar, message.getSenderAvatarUrl(), R.drawable.lilithchat_sdk_user_default_avatar);
        }
    }

    @Override
    public void bindPosition(ViewHolder viewHolder, int position) {
        CommonHolder holder = (CommonHolder) viewHolder;

        // The row position is stored in the avatar's tag, where the avatar click listeners from
        // ChatContext can read it.
        holder.avatar.setTag(position);
    }

    @Override
    public ChatMessage getMessage() {
        return message;
    }

    @Override
    public long getTimestamp() {
        return message.timestamp;
    }

    /**
     * Fields have package access, so subclasses in this package fill them directly in bindContent.
     */
    protected static class CommonHolder implements ViewHolder {
        ImageView avatar;
        ImageView avatarFrame;
        TextView senderName;
        ImageView badge;
        TextView position1Text;
        TextView position2Text;
        TextView position3Text;
        ImageView position1Icon;
        ImageView position2Icon;
        ImageView position3Icon;
    }
}
