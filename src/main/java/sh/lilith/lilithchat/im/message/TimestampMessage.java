/*
 * Provides a timestamp row for the chat list. It stores a display string and the time it
 * represents, and inflates a layout whose holder is kept as the root view's tag. On bind, it
 * writes the string into the holder's TextView.
 */
package sh.lilith.lilithchat.im.message;

import android.view.View;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.util.TimeAgoUtils;

public class TimestampMessage extends MessageItem {
    public class TimeViewHolder implements ViewHolder {
        TextView timestamp;
    }

    private String timestampText;
    private long timeMillis;
    /**
     * Given only a time, the label is TimeAgoUtils.format of that same time.
     */
    public TimestampMessage(ChatContext context, long timeMillis) {
        this(context, TimeAgoUtils.format(timeMillis), timeMillis);
    }

    /**
     * Given only a label, the current time becomes the value getTimestamp reports.
     */
    public TimestampMessage(ChatContext context, String text) {
        this(context, text, System.currentTimeMillis());
    }

    public TimestampMessage(ChatContext context, String text, long timeMillis) {
        super(context, MessageType.TIMESTAMP_MESSAGE);
        timestampText = text;
        this.timeMillis = timeMillis;
    }

    @Override
    public View createView() {
        TimeViewHolder viewHolder = new TimeViewHolder();

        final View root = getInflater().inflate(R.layout.lilithchat_sdk_conversation_msg_time, null);
        viewHolder.timestamp = (TextView)root.findViewById(R.id.lilithchat_sdk_tv_timestamp);

        root.setTag(viewHolder);
        return root;
    }

    @Override
    public void bindViewHolder(ViewHolder holder) {
        // Any other holder type is rejected with an IllegalArgumentException before the cast.
        if (!(holder instanceof TimeViewHolder)) {
            throw new IllegalArgumentException("viewHolder is not inherited from " + TimeViewHolder.class);
        }

        TimeViewHolder viewHolder = (TimeViewHolder)holder;
        viewHolder.timestamp.setText(timestampText);
    }

    @Override
    public long getTimestamp() {
        return timeMillis;
    }
}
