/*
 * Holds the chat rows for an Android list view and inserts each new MessageItem at its sorted
 * place, adding a TimestampMessage separator where one is due. getView has the item create a view
 * when none is recycled, reads the ViewHolder from the view's tag, then binds position and
 * content. Each item's enum ordinal is its view type, so a recycled view is only reused for the
 * same kind of item.
 */
package sh.lilith.lilithchat.im;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.im.message.MessageItem;
import sh.lilith.lilithchat.im.message.TimestampMessage;

public class MessageAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_COUNT = MessageItem.MessageType.values().length;

    /**
     * Rows in display order; setItems stores the caller's list reference, so later changes to that
     * list show up here.
     */
    private List<MessageItem> items = new ArrayList<>();

    private ChatContext context;

    public MessageAdapter(ChatContext context) {
        this.context = context;
    }

    /**
     * isFirst skips the ordering search and appends, and refresh decides whether
     * notifyDataSetChanged runs, so several items can be added and notified once.
     */
    public void addMessage(MessageItem item, boolean refresh, boolean isFirst) {
        int pos = items.size();
        int size = pos;
        // if the adding item is equal to the existing item, and its attached message is not null,
        // then we just return with nothing done.
        if (!isFirst && pos > 0 && items.get(pos - 1).compareTo(item) == 1) {
            // Linear scan for the first item that sorts after the new one; the new item goes
            // before it, or at an equal item's index when the new item carries no message.
            for (int i = 0; i < size; ++i) {
                MessageItem existingItem = items.get(i);
                int result = existingItem.compareTo(item);
                if (result == 1) {
                    pos = i;
                    break;
                } else if (result == 0) {
                    if (item.getMessage() != null) {
                        return;
                    } else {
                        pos = i;
                    }
                    break;
                }
            }
        }

        if (item.getType() != MessageItem.MessageType.TIMESTAMP_MESSAGE) {
            // A separator always leads the list; elsewhere one is added when the previous row is
            // not a separator and the gap exceeds 60001 ms: previous 1000 and new 62000 differ by
            // 61000, so one is added, while new 61001 differs by 60001, so none is.
            if (pos == 0) {
                items.add(pos, new TimestampMessage(context, item.getTimestamp()));
                ++pos;
            } else {
                MessageItem prevItem = items.get(pos - 1);
                if (prevItem.getType() != MessageItem.MessageType.TIMESTAMP_MESSAGE &&
                        (item.getTimestamp() - prevItem.getTimestamp() > 60000 + 1)) {
                    items.add(pos, new TimestampMessage(context, item.getTimestamp()));
                    ++pos;
                }
            }
        }

        items.add(pos, item);
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public void setItems(List<MessageItem> items) {
        if (items != null) {
            this.items = items;
            this.notifyDataSetChanged();
        }
    }

    public List<MessageItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MessageItem item = items.get(position);
        if (view == null) {
            // createView must store the ViewHolder as the view's tag, because the next step reads
            // it back from there.
            view = item.createView();
        }

        MessageItem.ViewHolder viewHolder = (MessageItem.ViewHolder) view.getTag();

        item.setView(view);

        item.bindPosition(viewHolder, position);

        item.bindViewHolder(viewHolder);
        return view;
    }
}
