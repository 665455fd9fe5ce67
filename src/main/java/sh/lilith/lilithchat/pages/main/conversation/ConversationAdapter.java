package sh.lilith.lilithchat.pages.main.conversation;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.ResourceCache;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.uiconfig.ChatConfigManager;
import sh.lilith.lilithchat.common.uiconfig.GroupConfigManager;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.ui.ImageLoader;
import sh.lilith.lilithchat.lib.ui.StitchingImageView;
import sh.lilith.lilithchat.lib.ui.ViewFinder;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.lib.util.TimeAgoUtils;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.pojo.UserInfo2;

/**
 * List adapter for conversation rows. It binds the unread badge, the avatar and title, the
 * subtitle, the time and the sticky background.
 */
public class ConversationAdapter extends BaseAdapter {

    private Context context;
    private List<ConversationMessage> messages;
    private UserInfo2 currentUser;

    public ConversationAdapter(Context context) {
        this.context = context;
        // The user is captured once at construction and used for the unread display rule. The
        // subtitle uses a fresh session lookup instead.
        currentUser = SessionManager.getInstance().getCurrentUser();
    }

    /**
     * The list is held by reference, not copied. Callers must call notifyDataSetChanged after
     * changing it.
     */
    public void setMessages(List<ConversationMessage> messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // position is passed straight to the list, so an out-of-range position throws.
        return messages != null ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.lilithchat_sdk_page_conversation_message_list_item, null);
        }

        // Unlike getItem, this assumes messages is set. It is only reached when getCount is above
        // zero.
        ConversationMessage conversationMessage = messages.get(position);
        bindUnreadBadge(conversationMessage, view);
        bindAvatarAndTitle(conversationMessage, view);
        bindSubtitle(conversationMessage, view);

        TextView timeTextView = (TextView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_tv_time);
        timeTextView.setText(TimeAgoUtils.format(conversationMessage.timestamp));

        view.setBackgroundResource(conversationMessage.isSticky
                ? R.drawable.lilithchat_sdk_conversation_item_highlight_selector
                : R.drawable.lilithchat_sdk_white_item_selector);
        return view;
    }

    private void bindSubtitle(ConversationMessage conversationMessage, View view) {
        TextView draftTextView = (TextView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_tv_draft);
        TextView subtitleTextView = (TextView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_tv_subtitle);
        TextView notifyMeTextView = (TextView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_tv_notify_me);

        // msgType 3 rows show no subtitle, notify-me label or draft label.
        if (conversationMessage.msgType == 3) {
            notifyMeTextView.setVisibility(View.GONE);
            draftTextView.setVisibility(View.GONE);
            subtitleTextView.setVisibility(View.GONE);
            return;
        }

        notifyMeTextView.setVisibility(conversationMessage.notifyMe ? View.VISIBLE : View.GONE);
        // The notify-me label takes priority over the draft label, so the two are never visible
        // together.
        draftTextView.setVisibility(!conversationMessage.notifyMe && !TextUtils.isEmpty(conversationMessage.draft) ? View.VISIBLE : View.GONE);

        // Newlines become spaces to keep the preview on one line. A null content becomes "".
        CharSequence content = conversationMessage.content != null ? conversationMessage.content.replace("\n", " ") : "";
        if (conversationMessage.notifyMe) {
            if (conversationMessage.contentType == 1) {
                content = EmotionManager.getInstance().replaceTags(Html.fromHtml(content.toString()), 460);
            }
        } else {
            if (TextUtils.isEmpty(conversationMessage.draft)) {
                if (conversationMessage.contentType == 1) {
                    content = EmotionManager.getInstance().replaceTags(Html.fromHtml(content.toString()), 460);
                }
            } else {
                // A non-empty draft replaces the message preview whatever its contentType. Drafts
                // always get HTML and emotion-tag handling.
                content = EmotionManager.getInstance().replaceTags(Html.fromHtml(conversationMessage.draft), 460);
            }
        }

        // content starts non-null and is only replaced by replaceTags results. Whether the else
        // branch can ever run depends on replaceTags returning null.
        if (content != null) {
            subtitleTextView.setVisibility(View.VISIBLE);
            subtitleTextView.setText(content);

            // For msgType 1, 4 and 5, messages from another user get a "nickname: " prefix, for
            // example "Ann: hi". Own messages and uid 0 stay unprefixed.
            if (conversationMessage.uid > 0 && conversationMessage.uid != SessionManager.getInstance().getCurrentUser().uid) {
                if (conversationMessage.msgType == 4
                        || conversationMessage.msgType == 1
                        || conversationMessage.msgType == 5) {
                    UserBasicInfo sender = UserInfoCache.getInstance().getUserInfo(conversationMessage.uid);
                    if (sender != null && sender.nickname != null) {
                        subtitleTextView.setText(sender.nickname + ": " + content);
                    }
                }
            }
        } else {
            subtitleTextView.setVisibility(View.GONE);
            subtitleTextView.setText("");
        }
    }

    private void bindAvatarAndTitle(ConversationMessage conversationMessage, View view) {
        String avatarUrl = conversationMessage.avatarUrl;
        String title = conversationMessage.senderName;

        TextView conversationTitle = (TextView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_tv_title);
        ImageView avatarImageView = (ImageView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_iv_avatar);
        ImageView avatarFrameView = (ImageView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_iv_avatar_frame);
        StitchingImageView avatarListView = (StitchingImageView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_siv_avatar);
        TextView senderTitleTextView = (TextView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_tv_user_title);
        TextView senderTitle1TextView = (TextView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_tv_user_title1);
        TextView senderTitle2TextView = (TextView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_tv_user_title2);
        TextView senderTitle3TextView = (TextView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_tv_user_title3);
        ImageView senderBadge = (ImageView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_iv_sender_badge);
        // Recycled rows may carry state from another conversation, so all title variants and the
        // frame are reset before binding.
        avatarFrameView.setVisibility(View.GONE);
        senderTitleTextView.setVisibility(View.GONE);
        senderTitle1TextView.setVisibility(View.GONE);
        senderTitle2TextView.setVisibility(View.GONE);
        senderTitle3TextView.setVisibility(View.GONE);
        UserBasicInfo user;
        JSONObject basicInfo;
        if (conversationMessage.msgType == 2) { // single user conversation
            avatarListView.setVisibility(View.GONE);
            avatarImageView.setVisibility(View.VISIBLE);

            user = UserInfoCache.getInstance().getUserInfo(conversationMessage.senderId);
            basicInfo = ResourceCache.getCache().get(ApiRequests.USER_BASIC_INFO, conversationMessage.senderId);
            if (basicInfo != null) {
                // Cached basic info overrides the message's own name and avatar. optString gives
                // "" for a missing key, not the message value.
                title = basicInfo.optString("nickname");
                avatarUrl = basicInfo.optString("avatar_url");
            }

            if (user != null) {
                GroupConfigManager.GroupConfig config = ChatConfigManager.getInstance().getConfig();
                if (config == null) {
                    if (user.title != null && user.title.length() > 0) {
                        senderTitleTextView.setVisibility(View.VISIBLE);
                        senderTitleTextView.setText("<" + user.title + ">");
                    }
                } else {

                    // Up to three role labels are shown in configured slots.
                    Map<String, UserBasicInfo.RoleEntry> roles = user.getRoles();
                    UserBasicInfo.RoleEntry role;
                    if (config.firstPosition != null && roles != null) {
                        role = roles.get(config.firstPosition);
                        if (role != null && role.content != null) {
                            senderTitle1TextView.setVisibility(View.VISIBLE);
                            senderTitle1TextView.setText(role.content);
                        }
                    }

                    if (config.secondPosition != null && roles != null) {
                        role = roles.get(config.secondPosition);
                        if (role != null && role.content != null) {
                            senderTitle2TextView.setVisibility(View.VISIBLE);
                            senderTitle2TextView.setText(role.content);
                        }
                    }

                    // The plain title is the fallback only when the third slot is unset or there
                    // are no roles. Missing first or second slots do not trigger it.
                    if (config.thirdPosition != null && roles != null) {
                        role = roles.get(config.thirdPosition);
                        if (role != null && role.content != null) {
                            senderTitle3TextView.setVisibility(View.VISIBLE);
                            senderTitle3TextView.setText(role.content);
                        }
                    } else if (user.title != null && user.title.length() > 0) {
                        senderTitleTextView.setVisibility(View.VISIBLE);
                        senderTitleTextView.setText("<" + user.title + ">");
                    }
                }

                if (user.badgeUrl != null) {
                    senderBadge.setVisibility(View.VISIBLE);
                    GlideImageHelper.loadImage(senderBadge, user.badgeUrl, -1);
                } else {
                    senderBadge.setVisibility(View.GONE);
                }
                if (user.avatarFrameUrl != null) {
                    avatarFrameView.setVisibility(View.VISIBLE);
                    BitmapHelper.display(avatarFrameView, user.avatarFrameUrl);
                }
            } else {
                senderTitleTextView.setVisibility(View.GONE);
                senderBadge.setVisibility(View.GONE);
            }
        } else if (conversationMessage.msgType == 1
                || conversationMessage.msgType == 4) { // group conversation
            avatarListView.setVisibility(View.GONE);
            avatarImageView.setVisibility(View.VISIBLE);
            senderTitleTextView.setVisibility(View.GONE);
            senderBadge.setVisibility(View.GONE);
            basicInfo = ResourceCache.getCache().get(ApiRequests.GROUP_BASIC_INFO, conversationMessage.senderId);
            if (basicInfo != null) {
                title = basicInfo.optString("group_name");
                avatarUrl = basicInfo.optString("group_avatar_url");
            }
        } else if (conversationMessage.msgType == 5) {
            avatarListView.setVisibility(View.VISIBLE);
            avatarImageView.setVisibility(View.GONE);
            senderTitleTextView.setVisibility(View.GONE);
            senderBadge.setVisibility(View.GONE);
        } else if (conversationMessage.msgType == 3) {
            avatarListView.setVisibility(View.GONE);
            avatarImageView.setVisibility(View.VISIBLE);
            senderTitleTextView.setVisibility(View.GONE);
            senderBadge.setVisibility(View.GONE);
        }

        conversationTitle.setText(title);

        conversationTitle.setTextColor(context.getResources().getColor(
                conversationMessage.msgType == 3
                        ? R.color.lilithchat_sdk_color_57
                        : R.color.lilithchat_sdk_color_33));

        if (conversationMessage.msgType == 5) {
            if (avatarUrl != null)  {
                List<String> avatarUrlList = new ArrayList<String>();
                // msgType 5 uses a semicolon-separated URL list. For example "a;b;c" gives three
                // stitched images.
                Collections.addAll(avatarUrlList, avatarUrl.split(";"));
                avatarListView.setAdapter(new ImageLoader<String>() {
                    @Override
                    protected void display(Context context, ImageView imageView, String url) {
                        GlideImageHelper.loadImage(imageView, url, R.drawable.lilithchat_sdk_user_default_avatar);
                    }
                });
                avatarListView.setImagesData(avatarUrlList);
            }
        } else if (conversationMessage.msgType == 3) {
            // For other msgType 3 rows, the image is not set here, so a recycled row keeps its
            // previous bitmap.
            if (conversationMessage.senderId == 10000L) {
                avatarImageView.setImageResource(R.drawable.lilithchat_sdk_icon_contact_customer_service);
            }
        } else {
            GlideImageHelper.loadImage(avatarImageView, avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
        }
    }

    private void bindUnreadBadge(ConversationMessage conversationMessage, View view) {
        TextView unreadBadge = (TextView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_tv_badge);
        ImageView redDot = (ImageView) ViewFinder.findViewCached(view, R.id.lilithchat_sdk_iv_red_dot);

        // Zero hides both indicators. When counts are not shown, any nonzero count shows only a
        // red dot. Counts above 99 show as "99+".
        if (conversationMessage.unreadCount == 0) {
            unreadBadge.setVisibility(View.GONE);
            redDot.setVisibility(View.GONE);
        } else {
            if (currentUser.canShowUnread() && conversationMessage.isUnreadCounted()) {
                unreadBadge.setVisibility(View.VISIBLE);
                redDot.setVisibility(View.GONE);
                unreadBadge.setText(conversationMessage.unreadCount > 99 ? "99+" : String.valueOf(conversationMessage.unreadCount));
            } else {
                unreadBadge.setVisibility(View.GONE);
                redDot.setVisibility(View.VISIBLE);
            }
        }
    }
}
