/*
 * Base of every chat row: each item carries a MessageType chosen by its subclass and a
 * ChatContext, builds its own view and binds a ViewHolder into it when the adapter asks. Items are
 * ordered by compareTo, which defers to ChatMessage ordering when both sides have a message and
 * otherwise compares timestamps. Two helpers serve subclasses: one lays a ClickSpan over each
 * URLSpan in text, and one loads normal and pressed nine-patch bitmaps together, builds a
 * pressed-state drawable off the calling thread and then sets it as a layout's background.
 */
package sh.lilith.lilithchat.im.message;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import net.neevek.android.lib.paginize.PageActivity;

import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.im.storage.SortableItem;
import sh.lilith.lilithchat.lib.graphics.NinePatchFactory;
import sh.lilith.lilithchat.lib.image.cache.BitmapCallback;
import sh.lilith.lilithchat.lib.task.Continuation;
import sh.lilith.lilithchat.lib.task.Task2;
import sh.lilith.lilithchat.lib.task.TaskBody;
import sh.lilith.lilithchat.lib.task.TaskEmitter;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.ui.ClickSpan;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.pojo.ChatMessage;

public abstract class MessageItem implements SortableItem<MessageItem> {
    /**
     * The ordinal is the adapter's view type and values().length its view type count, so each
     * constant is a separate pool of recycled views.
     */
    public enum MessageType {
        SENT_UNKNOWN,
        SENT_TEXT_MESSAGE,
        SENT_IMAGE_MESSAGE,
        SENT_VOICE_MESSAGE,
        SENT_EMOTION_MESSAGE,
        SENT_EXT_EMOTION_MESSAGE,
        SENT_CONTACT_CARD,
        SENT_GENERIC_CARD,
        SENT_SHARE_CARD,
        SENT_BATTLE_VIDEO,
        SENT_SHARE_LOCATION,
        SENT_GAME_SHARE_CARD,
        RECEIVED_UNKNOWN,
        RECEIVED_TEXT_MESSAGE,
        RECEIVED_IMAGE_MESSAGE,
        RECEIVED_VOICE_MESSAGE,
        RECEIVED_EMOTION_MESSAGE,
        RECEIVED_EXT_EMOTION_MESSAGE,
        RECEIVED_CONTACT_CARD,
        RECEIVED_GENERIC_CARD,
        RECEIVED_COMPLEX_SINGLE,
        RECEIVED_COMPLEX_MULTIPLE,
        RECEIVED_SHARE_CARD,
        RECEIVED_BATTLE_VIDEO,
        RECEIVED_SHARE_LOCATION,
        RECEIVED_GAME_SHARE_CARD,
        TIMESTAMP_MESSAGE, // used internally to indicate timestamp
        NOTIFICATION_MESSAGE
    }

    /**
     * Marker type for per-view caches; views keep theirs in the view tag.
     */
    public interface ViewHolder {}

    private View view;
    private MessageType type;
    private ChatContext chatContext;

    public MessageItem(ChatContext chatContext, MessageType type) {
        this.chatContext = chatContext;
        this.type = type;
    }

    public abstract View createView();

    public abstract void bindViewHolder(ViewHolder viewHolder);

    /**
     * No-op by default; only subclasses that need the row position override it.
     */
    public void bindPosition(ViewHolder viewHolder, int position) {}

    public abstract long getTimestamp();

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /**
     * Null by default; compareTo and MessageAdapter.addMessage treat a null message as having only
     * a timestamp.
     */
    public ChatMessage getMessage() {
        return null;
    }

    public Context getContext() {
        return chatContext.getContext();
    }

    public MessageType getType() {
        return type;
    }

    public ChatContext getChatContext() {
        return chatContext;
    }

    /**
     * The cast throws ClassCastException if the ChatContext's Context is not an Activity.
     */
    protected LayoutInflater getInflater() {
        return ((Activity)getContext()).getLayoutInflater();
    }

    @Override
    public int compareTo(@NonNull MessageItem o) {
        // A null argument sorts before this item, giving 1.
        if (o == null) {
            return 1;
        }

        // In the mixed cases, the side with a message uses its ChatMessage.timestamp field and the
        // other side uses getTimestamp().
        ChatMessage msg1 = getMessage();
        ChatMessage msg2 = o.getMessage();
        if (msg1 != null && msg2 != null) {
            return msg1.compareTo(msg2);
        } else if (msg1 != null && msg2 == null) {
            return compareTimes(msg1.timestamp, o.getTimestamp());
        } else if (msg1 == null && msg2 != null){
            return compareTimes(getTimestamp(), msg2.timestamp);
        } else {
            return compareTimes(getTimestamp(), o.getTimestamp());
        }
    }

    /**
     * Returns only -1, 0 or 1, which matters because addMessage tests for exactly 1; for example,
     * 5000 against 3000 gives 1.
     */
    private static int compareTimes(long lhs, long rhs) {
        if (lhs == rhs) {
            return 0;
        }

        if (lhs > rhs) {
            return 1;
        }

        return -1;
    }

    // replace URL spans with clickable spans
    protected static boolean replaceUrlSpans(PageActivity pageActivity, Spannable sp) {
        boolean spansReplaced = false;
        int start = 0;
        int end = sp.length();

        URLSpan [] spans = sp.getSpans(start, end, URLSpan.class);
        if (spans != null && spans.length > 0) {
            ClickSpan clickSpan;
            for (URLSpan span : spans) {
                clickSpan = new ClickSpan(span.getURL(), new ClickSpan.OnClickListener() {
                    @Override
                    public void onClick(String url) {
                    }
                });
                sp.setSpan(clickSpan, sp.getSpanStart(span), sp.getSpanEnd(span),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spansReplaced = true;
            }
        }
        return spansReplaced;
    }

    /**
     * Does nothing unless both paths are given; each path has its first ".png" rewritten, so
     * "bubble.png" is loaded as "bubble.9.png".
     */
    protected void loadNinePatchBackground(final LinearLayout layout, final String normalPath, final String pressedPath) {
        if (normalPath == null || pressedPath == null) {
            return;
        }
        Task2.all(Task2.create(new TaskBody<Bitmap>() {
            @Override
            public void run(final TaskEmitter<Bitmap> emitter) {
                String normal = normalPath.replaceFirst("\\.png", ".9.png");
                BitmapHelper.getLoader().loadBitmap(MessageItem.this.getContext(), normal, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        emitter.emit(bitmap);
                    }
                });
            }
        }), Task2.create(new TaskBody<Bitmap>() {
            @Override
            public void run(final TaskEmitter<Bitmap> emitter) {
                String press = pressedPath.replaceFirst("\\.png", ".9.png");
                BitmapHelper.getLoader().loadBitmap(MessageItem.this.getContext(), press, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        emitter.emit(bitmap);
                    }
                });
            }
        }))
                .then(new Continuation<Object[]>() {
                    @Override
                    public Object[] apply(final Object[] results) {
                        // Drawable construction runs through ThreadManager.execute, and only
                        // setBackgroundDrawable is handed back through ThreadManager.post.
                        ThreadManager.execute(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap normal = (Bitmap) results[0];
                                Bitmap press = (Bitmap) results[1];

                                NinePatchDrawable nine1 =
                                        NinePatchFactory.create(MessageItem.this.getContext(), normal, null);
                                NinePatchDrawable nine2 =
                                        NinePatchFactory.create(MessageItem.this.getContext(), press, null);
                                // fix image size for density properly
                                float dirty_density = CommonUtil.getDensity(MessageItem.this.getContext()) * DisplayMetrics.DENSITY_DEFAULT;
                                // With DENSITY_DEFAULT of 160 this is (scale × 160)² / 320: scale
                                // 2 gives 320, scale 3 gives 720, scale 1.5 gives 180.
                                int density = (int) (dirty_density * dirty_density / 320.0f);
                                nine1.setTargetDensity(density);
                                nine2.setTargetDensity(density);

                                final StateListDrawable st = new StateListDrawable();
                                // StateListDrawable picks the first state that matches and the
                                // empty set matches every state, so the pressed entry must be
                                // added before it.
                                st.addState(new int[]{android.R.attr.state_pressed}, nine2);
                                st.addState(new int[]{}, nine1);

                                ThreadManager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        layout.setBackgroundDrawable(st);
                                    }
                                });
                            }
                        });
                        return null;
                    }
                });
    }
}
