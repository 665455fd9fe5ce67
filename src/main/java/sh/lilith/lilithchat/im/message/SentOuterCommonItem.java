/*
 * Base for sent message rows. It builds a shared outer layout with the avatar, avatar frame,
 * sending spinner and resend button, then inflates the subclass's inner layout into a ViewStub.
 * Subclasses supply createHolder, getInnerLayoutId and findViews, and createView calls them in
 * that order, storing the holder as the root view's tag. bindViewHolder loads the current user's
 * avatar and runs refreshSendState, which marks a send that has been pending too long as failed
 * and shows either the spinner or the resend button to match the status.
 */
package sh.lilith.lilithchat.im.message;

import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.session.SessionManager;

public abstract class SentOuterCommonItem<T extends SentOuterCommonItem.OuterCommonHolder> extends MessageItem {
    public SentOuterCommonItem(ChatContext context, ChatMessage message, MessageType type) {
        super(context, type);
        this.message = message;
    }

    @Override
    public View createView() {
        T holder = createHolder();
        // Inflating with a null parent means the root's layout_* attributes are not applied
        // against any parent at this point.
        View outerView = getInflater().inflate(getOuterLayoutId(), null);
        holder.avatar = (ImageView) outerView.findViewById(R.id.lilithchat_sdk_iv_sender_avatar);
        holder.avatarFrame = (ImageView)outerView.findViewById(R.id.lilithchat_sdk_iv_sender_avatar_frame);
        holder.sendingProgress = (ProgressBar) outerView.findViewById(R.id.lilithchat_sdk_pb_sending);
        holder.resendButton = (ImageButton) outerView
                .findViewById(R.id.lilithchat_sdk_ib_trigger_resend_options);
        holder.resendButton.setOnClickListener(getChatContext().getResendListener());
        holder.avatar.setOnClickListener(getChatContext().getAvatarClickListener());

        ViewStub stub = (ViewStub) outerView.findViewById(R.id.lilithchat_sdk_vs_content);
        // The layout resource must be set before inflate(). findViews runs afterwards so that the
        // inner views already exist when subclasses look them up.
        stub.setLayoutResource(getInnerLayoutId());
        stub.inflate();
        findViews(outerView, holder);

        outerView.setTag(holder);
        return outerView;
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        // A holder of any other type is rejected with IllegalArgumentException before any field is
        // touched.
        if (!(viewHolder instanceof OuterCommonHolder)) {
            throw new IllegalArgumentException("viewHolder is not inherited from " + OuterCommonHolder.class);
        }
        // The holder is stored so that refreshSendState, which is public and can be called again
        // later, has views to update.
        this.boundHolder = (OuterCommonHolder) viewHolder;
        // Sent rows always show the current session user's avatar and frame, never one taken from
        // the message; this assumes getCurrentUser returns a user.
        String avatarUrl = SessionManager.getInstance().getCurrentUser().avatarUrl;
        GlideImageHelper.loadImage(boundHolder.avatar, avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
        String avatarFrame = SessionManager.getInstance().getCurrentUser().avatarFrameUrl;
        // The frame is displayed only for a non-null URL; otherwise the frame view is left as it
        // was.
        if (avatarFrame != null){
            BitmapHelper.display(boundHolder.avatarFrame, avatarFrame);
        }
        refreshSendState();
    }

    @LayoutRes
    protected int getOuterLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_outer_common;
    }

    public void refreshSendState() {
        // Before the first bind there are no views, so the status is not checked or changed
        // either.
        if (boundHolder == null) {
            return;
        }
        // a message still sending after the timeout (10 s for chat types 3 and 2, else 120 s) is marked as failed
        if (message.getStatus() == 256) {
            if (message.msgType == 3 || message.msgType == 2) {
                // Example: with a timestamp of 1,000,000 ms and msgType 2, any current time past
                // 1,010,000 makes the status 768, and the resend button shows. With msgType 5 and
                // the same timestamp, the message stays at 256 until 1,120,000 has passed.
                if ((message.timestamp + 10 * 1000) < System.currentTimeMillis()) {
                    message.setStatus(768);
                }
            } else {
                if ((message.timestamp + 120 * 1000) < System.currentTimeMillis()) {
                    message.setStatus(768);
                }
            }
        }
        // Any status other than these three changes neither the spinner nor the resend button.
        switch (message.getStatus()) {
            case 512: // sent
                boundHolder.sendingProgress.setVisibility(View.GONE);
                boundHolder.resendButton.setVisibility(View.GONE);
                break;
            case 768: // failed
                boundHolder.sendingProgress.setVisibility(View.GONE);
                boundHolder.resendButton.setVisibility(View.VISIBLE);
                break;
            case 256: // sending
                boundHolder.sendingProgress.setVisibility(View.VISIBLE);
                boundHolder.resendButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void bindPosition(ViewHolder holder, int position) {
        OuterCommonHolder outerCommonHolder = (OuterCommonHolder) holder;
        // The resend button and the avatar carry the row position; these are the views the shared
        // chat-context listeners set in createView receive when tapped.
        outerCommonHolder.resendButton.setTag(position);
        outerCommonHolder.avatar.setTag(position);
    }

    @Override
    public ChatMessage getMessage() {
        return message;
    }

    @Override
    public long getTimestamp() {
        return message.timestamp;
    }

    @LayoutRes
    protected abstract int getInnerLayoutId();

    protected abstract void findViews(View view, T holder);

    protected abstract T createHolder();

    /**
     * The holder from the last bindViewHolder call; it is null until then, which refreshSendState
     * checks for.
     */
    private OuterCommonHolder boundHolder;

    private ChatMessage message;

    protected static class OuterCommonHolder implements ViewHolder {
        ImageView avatar;
        ImageView avatarFrame;
        ProgressBar sendingProgress;
        ImageButton resendButton;
    }
}
