/*
 * Stores client log texts as LogItem rows through ActiveAndroid and reads them back ordered by
 * timestamp, oldest or newest first, so a caller can upload them and then delete them by row id.
 */
package sh.lilith.lilithchat.sdk.logger;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;
import java.util.Set;

/**
 * The client logs waiting for upload, in the chat_logger table (LogItem).
 */
public class LogStore {
    /**
     * Stores a log text; false when the store can't take it.
     */
    public static boolean addItem(long timestamp, String text) {
        try {
            LogItem item = new LogItem();
            item.setTimeStamp(timestamp);
            item.setText(text);
            // A null result from save counts as failure, and so does any RuntimeException thrown
            // while saving.
            return item.save() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The oldest count items.
     */
    public static List<LogItem> fetchItems(int count) {
        return fetch("timestamp ASC", count);
    }

    /**
     * The newest count items.
     */
    public static List<LogItem> fetchItemsReversed(int count) {
        return fetch("timestamp DESC", count);
    }

    private static List<LogItem> fetch(String order, int count) {
        // Every row is loaded and sorted before trimming, and a trimmed result is a subList view
        // of that full list; when count is at or above the row count, every row comes back.
        List<LogItem> items = new Select().from(LogItem.class).orderBy(order).execute();
        return items.size() > count ? items.subList(0, count) : items;
    }

    public static void deleteItems(Set<Long> ids) {
        if (ids == null) {
            return;
        }
        for (Long id : ids) {
            // Runs one delete query per id; an id with no matching row changes nothing.
            new Delete().from(LogItem.class).where("Id = ?", id).execute();
        }
    }
}
