/*
 * Stores and loads chat messages in partitioned database tables, one set of partition tables per
 * conversation, while caching each conversation's table infos in memory. Each public operation
 * posts a Runnable to a private worker queue, and results reach callers through callback objects.
 * Before any write, ensureTable makes sure the cached info for the message's partition exists,
 * creating it through the DAO on first use, and the write then uses that cached info. Reads turn a
 * MessageKey into a partition and row, then trim the rows the DAO returns down to the window that
 * a ConversationRecord asks for.
 */
package sh.lilith.lilithchat.im.storage;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sh.lilith.lilithchat.common.db.ChatMessageInternalDao;
import sh.lilith.lilithchat.common.db.ChatTableDao;
import sh.lilith.lilithchat.common.db.TableNames;
import sh.lilith.lilithchat.im.BaseMessageCell;
import sh.lilith.lilithchat.lib.thread.ActionQueue;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;

public class ChatMessageDbStorageManager implements MessageStorage2 {

    private StorageComponent component;

    /** (msgType:targetId) : table infos of the conversation, keyed by partition id */
    private final Map<ConversationKey, Map<Integer, ChatMessageTableInfo>> tableInfos;

    /**
     * Guards insertions into and removals from tableInfos and its inner maps; it is reentrant
     * because ensureTable calls ensurePartition while still holding it.
     */
    private final Lock lock;

    /**
     * Every public read and write runs on this queue instead of the caller's thread.
     */
    private final ActionQueue worker;

    /**
     * Used by every DAO read and insert call to turn a stored row's location into a MessageKey.
     */
    private final ChatMessageInternalDao.StorageResolver messageLoader;

    ChatMessageDbStorageManager(StorageComponent component) {
        this.component = component;
        tableInfos = new HashMap<>();
        lock = new ReentrantLock();
        worker = new ActionQueue("ChatMessageDbStorageManager");
        messageLoader = new ChatMessageInternalDao.StorageResolver() {
            @Override
            public MessageKey resolve(TableNames.RowLocator loc) {
                long packed = TableNames.pack(loc);
                // Keys are built as obtain(packed, 1, 0), the same form InsertListener uses, so
                // keys from loads and from inserts match.
                return ChatMessageDbStorageManager.this.component.keyPool().obtain(packed, 1, 0);
            }
        };

        // The queue is started here, so work posted by any method can run once the object is
        // built.
        worker.start();
    }

    /**
     * Rebuilds the cache from every stored table info, grouping them by conversation and then by
     * partition id; a null or empty query result leaves the cache unchanged.
     */
    private void loadTableInfos() {
        List<ChatMessageTableInfo> infos = ChatTableDao.queryAll();
        if (infos != null && !infos.isEmpty()) {
            lock.lock();
            try {
                for (ChatMessageTableInfo info : infos) {

                    ConversationKey conv = ConversationKey.of(info.msgType, info.targetId);
                    if (!tableInfos.containsKey(conv)) {
                        tableInfos.put(conv, new HashMap<Integer, ChatMessageTableInfo>());
                    }

                    Map<Integer, ChatMessageTableInfo> parts = tableInfos.get(conv);
                    // If two infos share a conversation and partition, the first one read is kept
                    // and the later one is ignored.
                    if (!parts.containsKey(info.partitionId)) {
                        parts.put(info.partitionId, info);
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * The first check runs without the lock; it is repeated under the lock so that two callers
     * can't both create the conversation's map.
     */
    private void ensureTable(ConversationKey conv, int partitionId) {
        if (!tableInfos.containsKey(conv)) {
            lock.lock();
            try {
                if (!tableInfos.containsKey(conv)) {
                    tableInfos.put(conv, new HashMap<Integer, ChatMessageTableInfo>());
                }
                ensurePartition(conv, partitionId, tableInfos.get(conv));
            } finally {
                lock.unlock();
            }
        } else {
            ensurePartition(conv, partitionId, tableInfos.get(conv));
        }

    }

    /**
     * When the partition is missing, the DAO's ensureTableInfo result is stored and used by later
     * writes; the key is checked again under the lock so it is created only once.
     */
    private void ensurePartition(ConversationKey conv, int partitionId, Map<Integer, ChatMessageTableInfo> parts) {
        if (!parts.containsKey(partitionId)) {
            lock.lock();
            try {
                if (!parts.containsKey(partitionId)) {
                    parts.put(partitionId, ChatMessageInternalDao.ensureTableInfo(conv, partitionId));
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Sums messageCount over the partition infos read from the database, not from the cache; a
     * conversation with no tables yields 0.
     */
    @Override
    public void countMessages(final ConversationKey conv, final BaseMessageCell cell) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                List<ChatMessageTableInfo> list = ChatTableDao.queryByConversation(conv);
                int count = 0;
                if (list != null && !list.isEmpty()) {
                    for (ChatMessageTableInfo info : list) {
                        count += info.messageCount;
                    }
                }

                // With a null cell the count is still computed but is never delivered.
                if (cell != null) {
                    cell.onCountLoaded(count);
                }
            }
        });
    }

    /**
     * Picks a window of total rows starting from record.start(); a non-positive count returns an
     * empty list without touching the database.
     */
    private List<ChatMessage> querySingleSide(ConversationKey conv, ConversationRecord record) {
        List<ChatMessage> results = new ArrayList<>();
        MessageKey pos = record.start();
        int total = record.count();
        int offset = pos.offset();

        if (total > 0) {

            // Flag bit 1 means the key points at a stored row, so the window is measured from that
            // row instead of from the newest messages.
            if ((pos.flags() & 1) == 1) {
                TableNames.RowLocator loc = TableNames.locate(pos);
                ChatMessageTableInfo info = ChatTableDao.queryPartition(conv, loc.partitionId);
                ChatMessage target = ChatMessageInternalDao.findMessageById(info, loc.rowId, this.messageLoader);

                // If the anchor row can't be found, the result stays empty.
                if (target != null) {

                    // A negative offset fetches -offset+1 rows in one direction and the rest in
                    // the other; for offset -3 and total 6, 4 rows come first, the offset becomes
                    // 2, and 3 more are fetched with the first dropped, which gives 4 + 2 = 6
                    // rows.
                    if (offset < 0) {
                        List<ChatMessage> sublist;

                        sublist = ChatMessageInternalDao.getNearbyMessages(info, target, (-offset) + 1, true, this.messageLoader);
                        // For offset -3 and total 2 the offset becomes -2, so only the first 4 - 2
                        // = 2 fetched rows are kept.
                        offset += total - 1;
                        if (offset <= 0) {
                            int count = sublist.size() + offset;
                            if (count > 0) {
                                results.addAll(sublist.subList(0, count));
                            }
                        } else {
                            results.addAll(sublist);
                            if (offset >= 1) {
                                // The first row of this second fetch is dropped, which is what
                                // makes both fetches together come to exactly total rows.
                                sublist = ChatMessageInternalDao.getNearbyMessages(info, target, offset + 1, false, this.messageLoader);
                                if (sublist.size() > 1) {
                                    results.addAll(sublist.subList(1, sublist.size()));
                                }
                            }
                        }
                    } else if (offset == 0) {
                        results.addAll(ChatMessageInternalDao.getNearbyMessages(info, target, total, true, this.messageLoader));
                    } else {
                        // A positive offset fetches total+offset rows and skips the first offset:
                        // for offset 2 and total 5, 7 rows are fetched and indices 2 to 6 are
                        // kept.
                        List<ChatMessage> sublist = ChatMessageInternalDao.getNearbyMessages(info, target, total + offset, true, this.messageLoader);
                        if (offset < sublist.size()) {
                            results.addAll(sublist.subList(offset, sublist.size()));
                        }
                    }
                }

            } else {

                boolean reversed = false;

                // Flag bit 2 reads newest-first. For offset 2 and total 5, 7 rows are fetched and
                // the last 5 kept; for offset -2 and total 5, total becomes 3 with nothing
                // skipped.
                if ((pos.flags() & 2) == 2) {
                    reversed = true;
                    total += offset;

                    if (offset <= 0) {
                        offset = 0;
                    }
                } else if (offset < 0) {
                    // When the offset reaches past the window, the numbers are remapped: for
                    // offset -5 and total 3, 6 rows are fetched and the first 3 are kept.
                    if (offset + total < 1) {
                        int temp = 1 - offset;
                        offset = 1 - total - offset;
                        total = temp;
                    } else {
                        offset = 0;
                    }
                } else {
                    // Without flag bit 2, a non-negative offset selects nothing and the result is
                    // empty.
                    total = 0;
                    offset = 0;
                }

                if (total > 0) {
                    int count = total - offset;
                    List<ChatMessage> messages = ChatMessageInternalDao.getRecentMessages(conv, total, reversed, this.messageLoader);
                    if (messages != null) {
                        // When the DAO returns fewer rows than asked for, all of them are kept.
                        if (messages.size() > count) {
                            if (reversed) {
                                int start = messages.size() - count;
                                results.addAll(messages.subList(start, messages.size()));
                            } else {
                                results.addAll(messages.subList(0, count));
                            }
                        } else {
                            results.addAll(messages);
                        }
                    }
                }
            }

        }

        return results;
    }

    /**
     * Reads the rows between record.start() and record.end(); each side with flag bit 1 is
     * resolved to a stored row, and a side without it leaves that end of the range open.
     */
    private List<ChatMessage> queryBothSides(ConversationKey conv, ConversationRecord record) {
        List<ChatMessage> results = new ArrayList<>();

        MessageKey leftPos = record.start();
        MessageKey rightPos = record.end();
        boolean leftPositive = (leftPos.flags() & 1) == 1;
        boolean rightPositive = (rightPos.flags() & 1) == 1;

        List<ChatMessage> list = null;

        if (leftPositive && rightPositive) {
            TableNames.RowLocator lPos = TableNames.locate(leftPos);
            ChatMessageTableInfo lInfo = ChatTableDao.queryPartition(conv, lPos.partitionId);
            ChatMessage lmsg = ChatMessageInternalDao.findMessageById(lInfo, lPos.rowId, this.messageLoader);

            TableNames.RowLocator rPos = TableNames.locate(rightPos);
            ChatMessageTableInfo rInfo = ChatTableDao.queryPartition(conv, rPos.partitionId);
            ChatMessage rmsg = ChatMessageInternalDao.findMessageById(rInfo, rPos.rowId, this.messageLoader);

            list = ChatMessageInternalDao.getMessagesBetween(lInfo, lmsg, rInfo, rmsg, this.messageLoader);
        } else if (leftPositive && !rightPositive) {

            TableNames.RowLocator lPos = TableNames.locate(leftPos);
            ChatMessageTableInfo lInfo = ChatTableDao.queryPartition(conv, lPos.partitionId);
            ChatMessage lmsg = ChatMessageInternalDao.findMessageById(lInfo, lPos.rowId, this.messageLoader);

            // Only the left end is known, so the rows next to it are read in direction false; the
            // right-only case below reads in direction true.
            list = ChatMessageInternalDao.getAdjacentMessages(lInfo, lmsg, false, this.messageLoader);
        } else if (rightPositive && !leftPositive) {

            TableNames.RowLocator rPos = TableNames.locate(rightPos);
            ChatMessageTableInfo rInfo = ChatTableDao.queryPartition(conv, rPos.partitionId);
            ChatMessage rmsg = ChatMessageInternalDao.findMessageById(rInfo, rPos.rowId, this.messageLoader);

            list = ChatMessageInternalDao.getAdjacentMessages(rInfo, rmsg, true, this.messageLoader);
        } else {
            // With neither end known, the whole conversation is read.
            list = ChatMessageInternalDao.getAllMessages(conv, true, this.messageLoader);
        }

        if (list != null && !list.isEmpty()) {

            // Only a positive left offset and a negative right offset trim the list: with 10 rows,
            // left 2 and right -3, indices 2 to 6 (5 rows) are kept. When the trims add up to the
            // list size or more, nothing is returned.
            int leftOffset = leftPos.offset();
            if (leftOffset < 0) {leftOffset = 0;}

            int rightOffset = rightPos.offset();
            if (rightOffset > 0) {rightOffset = 0;}

            int sum = leftOffset - rightOffset;
            if (sum < list.size()) {
                results.addAll(list.subList(leftOffset, list.size() + rightOffset));
            }
        }

        return results;
    }


    /**
     * Loads a window either from one anchor or between two keys, trims older rows, then reports
     * each message and a summary of the window's boundaries.
     */
    @Override
    public void loadMessages(final ConversationKey conv, final ConversationRecord record, final MessageLoader.LoadCallback callback) {

        worker.post(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> results = new ArrayList<>();

                // Bit 1 of the record's mode picks the single-anchor query; any other mode reads
                // between the two keys.
                if ((record.mode() & 1) == 1) {
                    List<ChatMessage> sublist = ChatMessageDbStorageManager.this.querySingleSide(conv, record);
                    results.addAll(sublist);
                } else {
                    List<ChatMessage> sublist = ChatMessageDbStorageManager.this.queryBothSides(conv, record);
                    results.addAll(sublist);
                }

                int pos = results.size() - 1;
                ChatMessage lowest = null;
                ChatMessage highest = null;

                // walk back from the newest message to the upper and lower boundary messages
                while (pos >= 0) {
                    ChatMessage msg = results.get(pos--);
                    // Because the scan moves backward, highest ends up as the earliest upper-bound
                    // message after lowest. A message flagged as both bounds counts only as upper.
                    if (msg.isUpperBound()) {
                        highest = msg;
                    } else if (msg.isLowerBound()) {
                        lowest = msg;
                        break;
                    }
                }

                // then back to the previous message that has a sequence number
                while (pos >= 0) {
                    ChatMessage msg = results.get(pos--);
                    // The scan stops at the first row below the lower bound whose seq is positive;
                    // rows with seq 0 are passed over.
                    if (msg.seq > 0) {
                        break;
                    }
                }
                // pos is now one below the message with seq > 0 that stopped the scan, so adding 1
                // trims everything older than that message. If no such message exists, pos is -1
                // and nothing is trimmed.
                if (pos >= 0) {
                    pos += 1;
                    results = results.subList(pos, results.size());
                }

                for (ChatMessage msg : results) {
                    if (callback != null) {
                        callback.onMessage(msg);
                    }
                }

                if (callback != null) {
                    MessageLoader.LoadState state = new MessageLoader.LoadState();
                    // With no lower bound found, emptyLower is true and hasPending is false;
                    // fromLocal is always false here.
                    state.hasPending = (lowest != null) && lowest.hasPending();
                    state.fromLocal = false;
                    state.emptyLower = lowest == null;
                    state.emptyUpper = highest == null;
                    state.lowest = lowest;
                    state.highest = highest;

                    ChatMessage first = null;
                    ChatMessage last = null;
                    if (!results.isEmpty()) {
                        first = results.get(0);
                        last = results.get(results.size() - 1);
                    }

                    callback.onLoaded(results.size(), first, last, state);
                }

            }
        });
    }


    /**
     * Reads count rows next to the anchor in the given direction, found through the anchor's key,
     * and reports them with a null load state.
     */
    @Override
    public void loadMessagesAround(final ConversationKey conv, final ChatMessage anchor, final int count, final boolean reversed, final MessageLoader.LoadCallback callback) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                TableNames.RowLocator pos = TableNames.locate(anchor.getKey());
                ChatMessageTableInfo info = ChatTableDao.queryPartition(conv, pos.partitionId);

                // The filter keeps only rows whose msg_id is greater than 0.
                List<ChatMessage> results = ChatMessageInternalDao.getNearbyMessagesFiltered(
                        info, anchor, count, reversed, "msg_id>?", new String[]{"0"}, ChatMessageDbStorageManager.this.messageLoader);

                if (callback != null) {
                    ChatMessage first = null;
                    ChatMessage last = null;
                    if (!results.isEmpty()) {
                        for (ChatMessage msg : results) {
                            callback.onMessage(msg);
                        }
                        first = results.get(0);
                        last = results.get(results.size() - 1);
                    }

                    // onLoaded is called even when nothing was found, with a size of 0 and null
                    // first and last messages.
                    callback.onLoaded(results.size(), first, last, null);
                }
            }
        });
    }

    /**
     * With a null callback it returns at once without posting any work; a message that isn't found
     * is reported as onMessage(null).
     */
    @Override
    public void loadMessageById(final ConversationKey conv, final long msgId, final MessageLoader.LoadCallback callback) {
        if (callback == null) { return; }
        worker.post(new Runnable() {
            @Override
            public void run() {
                Pair pr =
                        ChatMessageInternalDao.findMessageAndTable(conv, msgId, ChatMessageDbStorageManager.this.messageLoader);
                if (pr != null) {
                    callback.onMessage((ChatMessage) pr.first);
                } else {
                    callback.onMessage(null);
                }
            }
        });
    }

    /**
     * Wraps a single message in the batch insert and reports the first message of the first
     * non-empty list in the result map, or null if the insert produced nothing.
     */
    @Override
    public void insertMessage(final ChatMessage msg, final MessageWriter.SingleCallback callback) {
        List<ChatMessage> messages = new ArrayList<>();
        messages.add(msg);

        insertMessages(messages, new MessageWriter.BatchCallback() {
            @Override
            public void onResult(Map<ConversationKey, List<ChatMessage>> messages) {
                if (callback != null) {

                    ChatMessage message = null;

                    if (messages != null) {
                        for (ConversationKey key : messages.keySet()) {
                            List<ChatMessage> list = messages.get(key);
                            if (list.isEmpty()) {continue;}
                            message = list.get(0);
                            break;
                        }
                    }

                    callback.onResult(message);
                }
            }
        });
    }

    /**
     * Groups the messages by conversation and by the partition taken from each msgId, inserts each
     * group into its partition table, and returns the stored messages per conversation, sorted
     * with compareOrder.
     */
    @Override
    public void  insertMessages(final List<ChatMessage> messages, final MessageWriter.BatchCallback callback) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                Map<ConversationKey, Map<Integer, List<ChatMessage>>> cache = new HashMap<>();
                for (ChatMessage msg : messages) {
                    ConversationKey conv = ConversationKey.of(msg.msgType, msg.targetId);
                    int partId = TableNames.partitionOf(msg.msgId);

                    // This has to run before the insert loop below, which reads
                    // tableInfos.get(key).get(partId) with no null check.
                    ChatMessageDbStorageManager.this.ensureTable(conv, partId);

                    if (!cache.containsKey(conv)) {
                        cache.put(conv, new HashMap<Integer, List<ChatMessage>>());
                    }

                    Map<Integer, List<ChatMessage>> partMap = cache.get(conv);
                    if (!partMap.containsKey(partId)) {
                        partMap.put(partId, new ArrayList<ChatMessage>());
                    }

                    partMap.get(partId).add(msg);
                }

                Map<ConversationKey, List<ChatMessage>> results = new HashMap<>();

                try {
                    Iterator entryIterator = cache.entrySet().iterator();
                    while (entryIterator.hasNext()) {
                        List<ChatMessage> messageList = new ArrayList<>();

                        Map.Entry entry = (Map.Entry) entryIterator.next();
                        ConversationKey key = (ConversationKey) entry.getKey();

                        Iterator partIterator = ((Map)entry.getValue()).entrySet().iterator();

                        while (partIterator.hasNext()) {
                            Map.Entry partEntry = (Map.Entry) partIterator.next();
                            int partId = (Integer) partEntry.getKey();
                            List<ChatMessage> partMessages = (List) partEntry.getValue();
                            // A new InsertListener per partition gives each inserted message a key
                            // built from that partition and its new row id.
                            List<ChatMessage> tempResults = ChatMessageInternalDao.insertMessages(
                                    tableInfos.get(key).get(partId), partMessages, new InsertListener(partId), messageLoader);

                            if (tempResults != null && !tempResults.isEmpty()) {
                                messageList.addAll(tempResults);
                            }
                        }

                        Collections.sort(messageList, new Comparator() {
                            @Override
                            public int compare(Object o, Object o2) {
                                return compareMessages((ChatMessage) o, (ChatMessage) o2);
                            }

                            public int compareMessages(ChatMessage a, ChatMessage b) {
                                return a.compareOrder(b);
                            }
                        });

                        results.put(key, messageList);
                    }

                } catch (Exception ex) {
                    // Conversations finished before the exception stay in the results. The one
                    // being processed is left out, because its list is added only after sorting.
                    ex.printStackTrace();
                }

                // The callback is called even after an exception, possibly with a partial or empty
                // map.
                if (callback != null) {
                    callback.onResult(results);
                }

            }
        });

    }

    /**
     * Makes sure the partition's table info is cached, then updates the row; the callback gets the
     * same message on success and null on failure.
     */
    @Override
    public void updateMessage(final ChatMessage message, final MessageWriter.SingleCallback callback) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                ConversationKey key = ConversationKey.of(message.msgType, message.targetId);
                TableNames.RowLocator pos = TableNames.locate(message.getKey());
                ChatMessageDbStorageManager.this.ensureTable(key, pos.partitionId);
                boolean ok = ChatMessageInternalDao.updateMessage(message, pos, tableInfos.get(key).get(pos.partitionId));
                if (callback != null) {
                    callback.onResult(ok ? message : null);
                }
            }
        });
    }

    /**
     * Like updateMessage, but it writes through the DAO's upsert and reports no result.
     */
    @Override
    public void replaceMessage(final ChatMessage message) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                ConversationKey key = ConversationKey.of(message.msgType, message.targetId);
                TableNames.RowLocator pos = TableNames.locate(message.getKey());
                ChatMessageDbStorageManager.this.ensureTable(key, pos.partitionId);
                ChatMessageInternalDao.upsertMessage(key, message, tableInfos.get(key).get(pos.partitionId), messageLoader);
            }
        });
    }

    /**
     * The key's partition is used only to make sure the table info is cached; the DAO call
     * receives the message and that info.
     */
    @Override
    public void deleteMessage(final ChatMessage message) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                ConversationKey key = ConversationKey.of(message.msgType, message.targetId);
                TableNames.RowLocator pos = TableNames.locate(message.getKey());
                ChatMessageDbStorageManager.this.ensureTable(key, pos.partitionId);
                ChatMessageInternalDao.updateMessageFlags(message, tableInfos.get(key).get(pos.partitionId));
            }
        });
    }

    /**
     * The cache entry is removed before the tables are dropped, so a later write recreates its
     * table info through ensureTable.
     */
    @Override
    public void clearTable(final ConversationKey conv) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                if (tableInfos.containsKey(conv)) {
                    lock.lock();
                    try {
                        if (tableInfos.containsKey(conv)) {
                            tableInfos.remove(conv);
                        }
                    } finally {
                        lock.unlock();
                    }
                }

                ChatMessageInternalDao.dropTables(conv);
            }
        });

    }

    /**
     * Works only on conversations already in the cache; a conversation that isn't cached is left
     * untouched, even if its tables exist.
     */
    @Override
    public void flushTable(final ConversationKey conv) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                List<ChatMessageTableInfo> infos = null;
                if (tableInfos.containsKey(conv)) {
                    lock.lock();
                    try {
                        if (tableInfos.containsKey(conv)) {
                            Map<Integer, ChatMessageTableInfo> map = tableInfos.get(conv);
                            // The partition infos are copied under the lock, so the DAO call works
                            // on a snapshot that later cache changes don't affect.
                            infos = new ArrayList<>(map.values());
                        }
                    } finally {
                        lock.unlock();
                    }
                }

                if (infos != null) {
                    ChatMessageInternalDao.clearExtJson(conv, infos);
                }
            }
        });
    }

    @Override
    public void updateMessageContent(final ConversationKey conv, final MessageKey key, final String ext, final long version) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                // The row is found from the packed id alone, without the table-info cache.
                TableNames.RowLocator loc = TableNames.unpack(key.packedId());
                ChatMessageInternalDao.updateExtJson(conv, ext, loc);
            }
        });
    }

    @Override
    public void reloadTableInfos(Context context, long uid) {
        // The cache is cleared and reloaded on the worker queue, so operations already queued
        // ahead of it still run against the current cache.
        worker.post(new Runnable() {
            @Override
            public void run() {
                // Clearing first means stale entries from the previous load don't survive;
                // loadTableInfos then fills the cache again from the database.
                tableInfos.clear();
                ChatMessageDbStorageManager.this.loadTableInfos();
            }
        });
    }

    /**
     * Assigns a MessageKey to each message as soon as the DAO reports its new row id, so messages
     * returned from insertMessages carry keys that point at their rows.
     */
    private class InsertListener implements ChatMessageInternalDao.InsertListener {

        private int partitionId;

        InsertListener(int partitionId) {
            this.partitionId = partitionId;
        }

        @Override
        public void onInserted(ChatMessage msg, long rowId) {
            long packed = TableNames.pack(new TableNames.RowLocator(partitionId, rowId));
            msg.setKey(ChatMessageDbStorageManager.this.component.keyPool().obtain(packed, 1, 0));
        }
    }
}
