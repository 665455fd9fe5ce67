/*
 * Stores chat messages in SQLite tables, one per conversation partition, through the ActiveAndroid
 * database. ensureTableInfo builds a partition table from the shared schema and registers its info
 * record with ChatTableDao. The insert, update and upsert paths keep each info record's min/max
 * msgId and messageCount in step with the rows they change. The read paths walk partitions in the
 * order ChatTableDao returns and sort rows by the (timestamp, msg_id, _id) triple. Each row
 * becomes a ChatMessage whose key comes from the caller's StorageResolver, and many methods run
 * inside a transaction and return empty, false or null when Cache is not initialized.
 */
package sh.lilith.lilithchat.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageKey;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;

/**
 * Holds only static members: the shared schema and the query helpers. All per-table state lives in
 * the ChatMessageTableInfo objects passed in by callers.
 */
public class ChatMessageInternalDao {

    /**
     * One builder is filled once by the static block below, and every partition table is created
     * from it by toSql. Adding a column here changes only tables created afterwards.
     */
    private static final TableSchemaBuilder schema = new TableSchemaBuilder();
    static {
        // _id is the autoincrement primary key whose value becomes RowLocator.rowId. msg_id
        // defaults to -1, and the code treats any msgId that is not above zero as having no server
        // id. Each indexed column here has its own index name, so toSql emits one single-column
        // index per name.
        schema.addColumn("_id", Long.class, ColumnDefinition.FLAGS_PRIMARY|ColumnDefinition.FLAGS_AUTOINCREMENT, new String[]{TableNames.indexName("id")})
                .addColumn("msg_id", Long.class, 0, (long) -1, new String[]{TableNames.indexName("msg_id")})
                .addColumn("timestamp", Long.class, new String[]{TableNames.indexName("timestamp")})
                .addColumn("flags", Long.class)
                .addColumn("uid", Long.class)
                .addColumn("nickname", String.class)
                .addColumn("title", String.class)
                .addColumn("content", String.class)
                .addColumn("ext_content", String.class)
                .addColumn("ext_json", String.class);
    }

    /**
     * Returns the info for the partition's table, creating the table and its info record when the
     * table is missing. The table name is derived from the conversation key and the partition's
     * max id, so the same partition always maps to the same table. Returns null if Cache is not
     * initialized or table creation fails.
     */
    public static ChatMessageTableInfo ensureTableInfo(ConversationKey conversationKey, int partitionId) {
        String tableName;
        long maxId = TableNames.partitionMaxId(partitionId);
        tableName = TableNames.tableName(conversationKey, maxId);
        if (!Cache.isInitialized())
            return null;

        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ChatMessageTableInfo info = null;
        // Whether the table exists decides between creating it here and only looking up its
        // existing info record.
        if (!DbSchemaUpdater.hasTable(db, tableName)) {
            String[] sqls = schema.toSql(tableName);
            if (null != sqls && sqls.length > 0) {
                db.beginTransaction();
                try {
                    // The table-info record is created before the DDL runs, inside the same
                    // transaction. If any statement throws SQLException, the transaction is rolled
                    // back and no info is returned.
                    info = ChatTableDao.createTableInfo(conversationKey, maxId, partitionId, tableName);
                    for (String sql : sqls) {
                        db.execSQL(sql);
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                    info = null;
                } finally {
                    db.endTransaction();
                }
            }
        } else {
            // When the table already exists, the info comes from ChatTableDao. It can be null if
            // no record exists for the partition.
            info = ChatTableDao.queryPartition(conversationKey, partitionId);
        }
        return info;
    }

    /**
     * Called once for each row that is inserted, with its new _id, while the surrounding
     * transaction is still open.
     */
    public interface InsertListener {
        public void onInserted(ChatMessage msg, long id);
    }

    /**
     * Inserts one row and updates tableInfo's counters in memory only; callers persist them with
     * save(). A negative min or max means unset. Example: min=-1 and max=-1, insert msgId 50, and
     * both become 50; then insert 30 and min becomes 30. Rows with msgId at or below zero raise
     * messageCount but leave min and max alone.
     */
    private static boolean insertMessage(ChatMessage msg, ChatMessageTableInfo tableInfo, InsertListener listener, SQLiteDatabase db) {
        ContentValues values = toContentValues(msg);
        long rowId = db.insert(tableInfo.tableName, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so only a real row id triggers the listener
        // and the counter updates.
        if (rowId >= 0) {
            if (null != listener)
                listener.onInserted(msg, rowId);

            if (msg.msgId > 0) {
                if (tableInfo.minMessageId < 0 || msg.msgId < tableInfo.minMessageId) {
                    tableInfo.minMessageId = msg.msgId;
                }
                if (tableInfo.maxMessageId < 0 || msg.msgId > tableInfo.maxMessageId) {
                    tableInfo.maxMessageId = msg.msgId;
                }
            }
            tableInfo.messageCount += 1;
            return true;
        }
        return false;
    }

    /**
     * Stores a batch in one transaction and returns the messages it handled, either inserted,
     * merged into an existing row or matched to one. Any exception rolls back the whole batch and
     * returns an empty list. tableInfo is saved once at the end, only if some insert succeeded.
     */
    public static List<ChatMessage> insertMessages(ChatMessageTableInfo tableInfo, final List<ChatMessage> msges, InsertListener listener, StorageResolver resolver) {
        List<ChatMessage> result = new ArrayList<ChatMessage>();
        if (null == msges || msges.isEmpty() || !Cache.isInitialized())
            return result;

        SQLiteDatabase db = ActiveAndroid.getDatabase();

        boolean tableInfoDirty = false;
        db.beginTransaction();
        try {
            for (ChatMessage msg : msges) {
                // Only messages with a server id are checked for duplicates. The lookup runs over
                // all partitions of the message's own conversation key, built from its msgType and
                // targetId, not only over tableInfo.
                if (msg.msgId > 0) {
                    ConversationKey ck = ConversationKey.of(msg.msgType, msg.targetId);
                    Pair<ChatMessage, ChatMessageTableInfo> pair = findPairByMsgId(ck, msg.msgId, resolver, db);
                    if (pair == null) {
                        boolean isOverwrite = false;
                        // With no msg_id match, a unique-indexed message can still replace an
                        // earlier row whose ext_content carries the same chat_ext_unique_index.
                        // Only tableInfo's own table is searched for that row.
                        if (msg.isUniqueIndexed() && msg.extContent != null && msg.extContent.opt("chat_ext_unique_index") != null) {
                            ChatMessage tmpMsg = findMessageByExtContent(msg.extContent.optString("chat_ext_unique_index"), tableInfo, resolver, db);
                            if (tmpMsg != null) {
                                //如果有unique_index相同的消息则监测这条消息有效，并覆盖
                                isOverwrite = true;
                                // The incoming message takes the existing row's key, so callers
                                // see it as that row. The overwrite keeps messageCount unchanged
                                // because no row is added.
                                msg.setKey(tmpMsg.getKey());
                                MessageKey messageKey = tmpMsg.getKey();
                                TableNames.RowLocator dbRowLocator = TableNames.locate(messageKey);
                                // updateMessageRow rewrites every column of that row and may save
                                // tableInfo itself if min or max widen.
                                updateMessageRow(msg, dbRowLocator, tableInfo, db);
                            }
                        }
                        if (!isOverwrite) {
                            if (insertMessage(msg, tableInfo, listener, db)) {
                                tableInfoDirty = true;
                            }
                        }
                        result.add(msg);
                    } else {
                        // The message is already stored, so only the read and deleted flags are
                        // merged, and they are merged only toward false. Example: stored read and
                        // incoming unread gives a stored unread row, while stored unread and
                        // incoming read stays unread. The other stored columns are never rewritten
                        // here.
                        ChatMessage dbMsg = pair.first;
                        ChatMessageTableInfo dbMsgTableInfo = pair.second;
                        long oldFlags = dbMsg.getFlags();
                        // Set new flags
                        if (!msg.isRead()) {
                            dbMsg.setRead(false);
                        }
                        if (!msg.isDeleted()) {
                            dbMsg.setDeleted(false);
                        }
                        // Update flags
                        if (oldFlags != dbMsg.getFlags()) {
                            updateFlagsRow(dbMsg, dbMsgTableInfo, db);
                        }
                        // The caller's object takes the stored row's identity and timestamp, so
                        // the returned list reflects what is on disk.
                        msg.setKey(dbMsg.getKey());
                        msg.setConversationKey(dbMsg.getConversationKey());
                        msg.timestamp = dbMsg.timestamp;
                        result.add(msg);
                    }
                } else {
                    // Messages without a server id are always inserted as new rows, with no
                    // duplicate check.
                    if (insertMessage(msg, tableInfo, listener, db)) {
                        tableInfoDirty = true;
                    }
                    result.add(msg);
                }
            }

            if (tableInfoDirty) {
                tableInfo.save();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result.clear();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Maps every column except _id, which SQLite assigns. JSON fields are stored as their toString
     * text, and null stays NULL.
     */
    private static ContentValues toContentValues(ChatMessage msg) {
        ContentValues values = new ContentValues();
        values.put("msg_id", msg.msgId);
        values.put("timestamp", msg.timestamp);
        values.put("flags", msg.getFlags());
        values.put("uid", msg.uid);
        values.put("nickname", msg.nickname);
        values.put("title", msg.title);
        values.put("content", msg.content);
        values.put("ext_content", msg.extContent == null ? null : msg.extContent.toString());
        values.put("ext_json", msg.extJson == null ? null : msg.extJson.toString());
        return values;
    }

    /**
     * Builds a ChatMessage from the cursor's current row. The key comes from the resolver using
     * partitionId and _id, and msgType and targetId come from ck rather than from the row. Returns
     * null only for a null cursor.
     */
    private static ChatMessage readMessage(ConversationKey ck, Cursor row, int partitionId, StorageResolver resolver) {
        if (null != row) {
            ChatMessage msg = new ChatMessage();
            long id = row.getLong(row.getColumnIndex("_id"));
            MessageKey key = resolver.resolve(new TableNames.RowLocator(partitionId, id));
            msg.setKey(key);
            msg.setConversationKey(ck);

            msg.msgId = row.getLong(row.getColumnIndex("msg_id"));
            msg.timestamp = row.getLong(row.getColumnIndex("timestamp"));
            msg.setFlags(row.getLong(row.getColumnIndex("flags")));
            msg.uid = row.getLong(row.getColumnIndex("uid"));
            msg.nickname = row.getString(row.getColumnIndex("nickname"));
            msg.title = row.getString(row.getColumnIndex("title"));
            msg.content = row.getString(row.getColumnIndex("content"));
            msg.msgType = ck.msgType;
            msg.targetId = ck.targetId;
            // Both JSON fields share this try, so a malformed ext_content also leaves extJson
            // unparsed. The message is still returned.
            try {
                String extContent = row.getString(row.getColumnIndex("ext_content"));
                if (extContent != null) {
                    msg.extContent = new JSONObject(extContent);
                }
                // clearExtJson leaves an empty string, which reads as no ext json.
                String extJson = row.getString(row.getColumnIndex("ext_json"));
                if (extJson != null && extJson.length() > 0) {
                    msg.extJson = new JSONObject(extJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return msg;
        }
        return null;
    }

    /**
     * Runs updateMessageRow in its own transaction. No exception is caught, so a failure rolls
     * back and propagates.
     */
    public static boolean updateMessage(ChatMessage newMsg, TableNames.RowLocator rowLocator, ChatMessageTableInfo info) {
        if (!Cache.isInitialized())
            return false;

        boolean result = false;
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.beginTransaction();
        try {
            result = updateMessageRow(newMsg, rowLocator, info, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Overwrites all stored columns of row rowLocator.rowId in info's table. The table comes from
     * info, not from the locator's partition. Returns true when a row matched. min and max only
     * widen, info is saved only when they change, and messageCount is untouched.
     */
    private static boolean updateMessageRow(ChatMessage newMsg, TableNames.RowLocator rowLocator, ChatMessageTableInfo info, SQLiteDatabase db) {
        boolean result = false;
        String tableName = info.tableName;
        ContentValues values = toContentValues(newMsg);
        boolean tableInfoDirty = false;
        int rows = db.update(tableName, values, "_id=?", new String[]{"" + rowLocator.rowId});
        if (rows > 0) {
            result = true;
            if (newMsg.msgId > 0) {
                if (info.minMessageId < 0 || newMsg.msgId < info.minMessageId) {
                    info.minMessageId = newMsg.msgId;
                    tableInfoDirty = true;
                }
                if (info.maxMessageId < 0 || newMsg.msgId > info.maxMessageId) {
                    info.maxMessageId = newMsg.msgId;
                    tableInfoDirty = true;
                }
            }
            if (tableInfoDirty) {
                info.save();
            }
        }
        return result;
    }

    /**
     * Either updates the message's own row or, when another row in the conversation already holds
     * its msgId, deletes this row as a duplicate. The row to touch comes from newMsg's key.
     * Returns false when Cache is not initialized, the row is missing or nothing changed.
     */
    public static boolean upsertMessage(ConversationKey ck, ChatMessage newMsg, ChatMessageTableInfo info, StorageResolver resolver) {
        TableNames.RowLocator rowLocator = TableNames.locate(newMsg.getKey());
        boolean result = false;
        boolean tableInfoDirty = false;
        if (!Cache.isInitialized())
            return result;

        ActiveAndroid.beginTransaction();
        try {
            SQLiteDatabase db = ActiveAndroid.getDatabase();
            // Messages without a server id skip the duplicate lookup and always take the update
            // branch.
            Pair<ChatMessage, ChatMessageTableInfo> pair = newMsg.msgId > 0 ? findPairByMsgId(ck, newMsg.msgId, resolver, db) : null;
            // the message's own row, its msgId written already, is no duplicate of it
            if (null != pair && pair.first.getKey().packedId() == newMsg.getKey().packedId()) {
                pair = null;
            }
            if (null == pair) {
                // The row must still exist in info's table. If it does not, nothing is written and
                // the result stays false.
                ChatMessage tmpMsg = findMessageById(info, rowLocator.rowId, resolver);
                if (null != tmpMsg) {
                    ContentValues values = new ContentValues();
                    values.put("flags", newMsg.getFlags());
                    // msg_id and timestamp are written only together, and only when msgId changes.
                    // Example: a local row stored with msgId -1 and then acknowledged as 120 gets
                    // msg_id 120 and the new timestamp, and min and max widen to include 120.
                    if (newMsg.msgId != tmpMsg.msgId) {
                        values.put("msg_id", newMsg.msgId);
                        values.put("timestamp", newMsg.timestamp);
                        if (newMsg.msgId > 0) {
                            if (info.minMessageId < 0 || newMsg.msgId < info.minMessageId) {
                                info.minMessageId = newMsg.msgId;
                                tableInfoDirty = true;
                            }
                            if (info.maxMessageId < 0 || newMsg.msgId > info.maxMessageId) {
                                info.maxMessageId = newMsg.msgId;
                                tableInfoDirty = true;
                            }
                        }
                    }

                    // info is saved only after the row update succeeds, so the widened range is
                    // never persisted for a row that was not written.
                    if (db.update(info.tableName, values, "_id=?", new String[]{""+rowLocator.rowId}) > 0) {
                        if (tableInfoDirty) {
                            info.save();
                        }
                        result = true;
                    }
                }
            } else {
                // The message already exists elsewhere by msg_id, so this row is a duplicate
                if (db.delete(info.tableName, "_id=?", new String[]{"" + rowLocator.rowId}) > 0) {
                    // The count change is saved at once. min and max are not recomputed after the
                    // delete.
                    info.messageCount -= 1;
                    info.save();
                    result = true;
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return result;
    }

    /**
     * Public wrapper around updateFlagsRow. It returns false for null input, an uninitialized
     * Cache or any exception, which it logs instead of rethrowing.
     */
    public static boolean updateMessageFlags(ChatMessage msg, ChatMessageTableInfo tableInfo) {
        boolean result = false;
        if (null == msg || null == tableInfo || !Cache.isInitialized())
            return result;

        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.beginTransaction();
        try {
            result = updateFlagsRow(msg, tableInfo, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("updateMessageFlags fail,reason="+e.getMessage());
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Writes only the flags column. The row id comes from the message's key and the table from
     * tableInfo.
     */
    private static boolean updateFlagsRow(ChatMessage msg, ChatMessageTableInfo tableInfo, SQLiteDatabase db) {
        boolean result = false;
        if (null == msg || null == tableInfo || null == db)
            return result;

        TableNames.RowLocator rowLocator = TableNames.locate(msg.getKey());
        ContentValues values = new ContentValues();
        values.put("flags", msg.getFlags());
        int rows = db.update(tableInfo.tableName, values, "_id=?", new String[]{"" + rowLocator.rowId});
        if (rows > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Turns a (partitionId, rowId) locator into the MessageKey set on every message read here.
     * Callers supply it.
     */
    public interface StorageResolver {
        MessageKey resolve(TableNames.RowLocator rowLocator);
    }

    /**
     * Sets ext_json for one row without needing a table info. The table name is rebuilt from ck
     * and the locator's partition, so ck must be the message's own conversation. Returns true only
     * when a row matched.
     */
    public static boolean updateExtJson(ConversationKey ck, String extJson, TableNames.RowLocator rowLocator) {
        if (!Cache.isInitialized())
            return false;

        boolean result = false;
        SQLiteDatabase db = ActiveAndroid.getDatabase();

        String tableName = TableNames.tableName(ck, TableNames.partitionMaxId(rowLocator.partitionId));
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("ext_json", extJson);
            int rows = db.update(tableName, values, "_id=?", new String[]{"" + rowLocator.rowId});
            db.setTransactionSuccessful();
            if (rows > 0) {
                result = true;
            }
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Drops every partition table recorded for ck and then deletes their info records, all in one
     * transaction. Table names are rebuilt from ck and each partition id. It returns true whenever
     * no exception escapes.
     */
    public static boolean dropTables(ConversationKey ck) {
        ActiveAndroid.beginTransaction();
        try {
            List<ChatMessageTableInfo> tableInfos = ChatTableDao.queryByConversation(ck);
            if (null != tableInfos && !tableInfos.isEmpty()) {
                for (ChatMessageTableInfo tableInfo : tableInfos) {
                    String tableName = TableNames.tableName(ck, TableNames.partitionMaxId(tableInfo.partitionId));
                    ActiveAndroid.execSQL("DROP TABLE IF EXISTS " + tableName);
                }
            }
            ChatTableDao.deleteTableInfos(ck);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return true;
    }

    /**
     * Sets ext_json to an empty string in every row of each listed table, which readMessage reads
     * back as no ext json. Returns false only for a null or empty list.
     */
    public static boolean clearExtJson(ConversationKey ck, List<ChatMessageTableInfo> tableInfos) {
        if (null == tableInfos || tableInfos.isEmpty())
            return false;

        ActiveAndroid.beginTransaction();
        try {
            for (ChatMessageTableInfo tableInfo : tableInfos) {
                String tableName = TableNames.tableName(ck, TableNames.partitionMaxId(tableInfo.partitionId));
                ActiveAndroid.execSQL("UPDATE " + tableName +" SET ext_json=?", new Object[]{""});
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return true;
    }

    /**
     * Unlimited form: no SQL LIMIT and no cap on how many rows are appended.
     */
    private static void queryMessages(List<ChatMessage> result, StorageResolver resolver, ChatMessageTableInfo tableInfo, String sele, String[] seleArgs, String orderBy) {
        queryMessagesLimited(result, resolver, tableInfo, sele, seleArgs, orderBy, null);
    }

    private static void queryMessagesLimited(List<ChatMessage> result, StorageResolver resolver, ChatMessageTableInfo tableInfo, String sele, String[] seleArgs, String orderBy,
                                             String limit) {
        queryMessagesInto(result, resolver, tableInfo, sele, seleArgs, orderBy, limit, -1);
    }

    /**
     * Appends rows to result without clearing it. maxResultCount is compared with the whole list,
     * including earlier entries, which is how multi-partition callers cap the total. Example:
     * result already holds 15 and maxResultCount is 20, so at most 5 more rows are added.
     */
    private static void queryMessagesInto(List<ChatMessage> result, StorageResolver resolver, ChatMessageTableInfo tableInfo, String sele, String[] seleArgs, String orderBy, String limit,
                                          int maxResultCount) {
        if (!Cache.isInitialized())
            return;

        SQLiteDatabase db = ActiveAndroid.getDatabase();

        Cursor cursor = null;
        try {
            // Passing null for columns selects every column, which readMessage expects.
            cursor = db.query(tableInfo.tableName, null, sele, seleArgs, null, null, orderBy, limit);
            while (cursor.moveToNext()) {
                ChatMessage msg = readMessage(ConversationKey.of(tableInfo.msgType, tableInfo.targetId), cursor, tableInfo.partitionId, resolver);
                if (null != msg) {
                    result.add(msg);
                    // A non-positive maxResultCount means no limit
                    if (maxResultCount > 0 && result.size() >= maxResultCount) {
                        break;
                    }
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Concatenates every message of the conversation across partitions, in the order ChatTableDao
     * gives the tables and sorted inside each table. True means oldest first and false means
     * newest first.
     */
    public static List<ChatMessage> getAllMessages(ConversationKey ck, boolean dirByCreatedDate, StorageResolver resolver) {
        ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();
        List<ChatMessageTableInfo> tableInfos = ChatTableDao.getOrderedTableInfos(ck, dirByCreatedDate);
        if (null == tableInfos || tableInfos.isEmpty())
            return result;

        String orderBy = null;
        if (dirByCreatedDate) {
            orderBy = "timestamp ASC, msg_id ASC, _id ASC";
        } else {
            orderBy = "timestamp DESC, msg_id DESC, _id DESC";
        }

        ActiveAndroid.beginTransaction();
        try {
            for (ChatMessageTableInfo tableInfo : tableInfos) {
                queryMessages(result, resolver, tableInfo, null, null, orderBy);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return result;
    }

    /**
     * Collects up to count messages, starting at the first partition in the chosen direction.
     * Example: count 20, where the first table has 15 messages, gives no LIMIT, 15 rows and 5 left
     * over. The next table with messageCount 100 then gets LIMIT 5. A count of zero or less
     * returns an empty list.
     */
    public static List<ChatMessage> getRecentMessages(ConversationKey ck, int count, boolean dirByCreatedDate, StorageResolver resolver) {
        List<ChatMessage> result = new ArrayList<ChatMessage>();
        List<ChatMessageTableInfo> tableInfos = ChatTableDao.getOrderedTableInfos(ck, dirByCreatedDate);
        if (null == tableInfos || tableInfos.isEmpty())
            return result;

        ActiveAndroid.beginTransaction();
        String orderBy = null;
        if (dirByCreatedDate) {
            orderBy = "timestamp ASC, msg_id ASC, _id ASC";
        } else {
            orderBy = "timestamp DESC, msg_id DESC, _id DESC";
        }
        try {
            int limitCount = count;
            for (ChatMessageTableInfo tableInfo : tableInfos) {
                if (limitCount <= 0)
                    break;
                String limit = null;
                if (limitCount < tableInfo.messageCount) {
                    limit = String.valueOf(limitCount);
                }
                // Passing count as the cap stops reading once the total reaches count, even for a
                // table queried without a LIMIT.
                queryMessagesInto(result, resolver, tableInfo, null, null, orderBy, limit, count);
                limitCount = count - result.size();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        if (!dirByCreatedDate) {
            // Messages were queried newest first, so reverse them to read older->newer.
            Collections.reverse(result);
        }
        return result;
    }

    /**
     * Single-row lookup by _id. Returns null when info is null, Cache is not initialized or no row
     * matches.
     */
    public static ChatMessage findMessageById(ChatMessageTableInfo info, long rowId, StorageResolver resolver) {
        Cursor cursor = null;
        if (null != info && Cache.isInitialized()) {
            try {
                ChatMessage msg;
                SQLiteDatabase db = ActiveAndroid.getDatabase();
                cursor = db.query(info.tableName, null, "_id=?", new String[]{String.valueOf(rowId)}, null, null, null, "1");
                if (cursor.moveToNext()) {
                    msg = readMessage(ConversationKey.of(info.msgType, info.targetId), cursor, info.partitionId, resolver);
                    if (null != msg) {
                        return msg;
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return null;
    }

    /**
     * Searches only info's own table, not other partitions of the conversation. The LIKE pattern
     * is a coarse text filter over the stored JSON. Returns null for a null info or db or when no
     * row's index matches.
     */
    private static ChatMessage findMessageByExtContent(String messageIndex, ChatMessageTableInfo info, StorageResolver resolver, SQLiteDatabase db) {
        Cursor cursor = null;
        if (null != info && null != db) {
            try {
                ChatMessage msg;
                // The six arguments put "1" in the orderBy slot and leave limit null, so this is
                // not a one-row query; rows are read until one whose chat_ext_unique_index equals
                // messageIndex exactly.
                cursor = db.query(info.tableName, null, "ext_content like ?", new String[]{"%" + messageIndex + "%"}, null, null, "1");
                while (cursor.moveToNext()) {
                    msg = readMessage(ConversationKey.of(info.msgType, info.targetId), cursor, info.partitionId, resolver);
                    if (null != msg && null != msg.extContent
                            && messageIndex.equals(msg.extContent.optString("chat_ext_unique_index", null))) {
                        return msg;
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return null;
    }

    /**
     * ChatTableDao narrows the partitions that may hold msgId. The first one that has the row
     * wins, and it is returned with its info so callers can update that table.
     */
    private static Pair<ChatMessage, ChatMessageTableInfo> findPairByMsgId(ConversationKey ck, long msgId, StorageResolver resolver, SQLiteDatabase db) {
        Pair<ChatMessage, ChatMessageTableInfo> result = null;
        List<ChatMessageTableInfo> tableInfos = ChatTableDao.getTableInfosForMsgId(ck, msgId);
        if (null != tableInfos && !tableInfos.isEmpty()) {
            for (ChatMessageTableInfo tableInfo : tableInfos) {
                ChatMessage msg = findMessageByMsgId(msgId, tableInfo, resolver, db);
                if (null != msg) {
                    result = new Pair<ChatMessage, ChatMessageTableInfo>(msg, tableInfo);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * LIMIT 1 with no ORDER BY means that when several rows share a msg_id, one of them is
     * returned without a defined choice.
     */
    private static ChatMessage findMessageByMsgId(long msgId, ChatMessageTableInfo info, StorageResolver resolver, SQLiteDatabase db) {
        Cursor cursor = null;
        if (null != info) {
            try {
                ChatMessage msg;
                cursor = db.query(info.tableName, null, "msg_id=?", new String[]{String.valueOf(msgId)}, null, null, null, "1");
                if (cursor.moveToNext()) {
                    msg = readMessage(ConversationKey.of(info.msgType, info.targetId), cursor, info.partitionId, resolver);
                    if (null != msg) {
                        return msg;
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return null;
    }

    /**
     * Public wrapper that runs findPairByMsgId in a transaction. Returns null when Cache is not
     * initialized or no partition holds msgId.
     */
    public static Pair<ChatMessage, ChatMessageTableInfo> findMessageAndTable(ConversationKey ck, long msgId, StorageResolver resolver) {
        if (!Cache.isInitialized()) {
            return null;
        }

        Pair<ChatMessage, ChatMessageTableInfo> result = null;
        ActiveAndroid.beginTransaction();
        try {
            SQLiteDatabase db = ActiveAndroid.getDatabase();
            result = findPairByMsgId(ck, msgId, resolver, db);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return result;
    }

    /**
     * Returns every message on one side of message, including message itself. It reads the rest of
     * message's own table, then every partition beyond it in that direction with no limit. The
     * result always reads older to newer.
     */
    public static List<ChatMessage> getAdjacentMessages(ChatMessageTableInfo msgTableInfo, ChatMessage message, boolean older, StorageResolver resolver) {
        // If message direction is older->newer,then we need to get the newer messages.
        // All of these are based on [message].
        List<ChatMessage> result = new ArrayList<ChatMessage>();
        if (null == message || null == msgTableInfo) {
            return result;
        }

        ActiveAndroid.beginTransaction();
        try {
            String sele = null;
            String orderBy = null;
            if (older) {
                orderBy = "timestamp DESC, msg_id DESC, _id DESC";
                // The three OR clauses form a lexicographic comparison on (timestamp, msg_id,
                // _id). Example: message t=100, m=7, r=3 matches rows with t<100, or t=100 and
                // m<7, or t=100, m=7 and _id<=3, which includes the message itself.
                sele = "(timestamp<?) OR (timestamp=? AND msg_id<?) OR (timestamp=? AND msg_id=? AND _id<=?)";
            } else {
                orderBy = "timestamp ASC, msg_id ASC, _id ASC";
                sele = "(timestamp>?) OR (timestamp=? AND msg_id>?) OR (timestamp=? AND msg_id=? AND _id>=?)";
            }
            // The row id is compared only inside msgTableInfo's table, so msgTableInfo must be the
            // table that holds message.
            TableNames.RowLocator rowLocator = TableNames.locate(message.getKey());

            String startAt = String.valueOf(message.timestamp);
            String msgIdStartAt = String.valueOf(message.msgId);
            String[] seleArgs = new String[]{
                    startAt,
                    startAt,
                    msgIdStartAt,
                    startAt,
                    msgIdStartAt,
                    String.valueOf(rowLocator.rowId)};

            queryMessages(result, resolver, msgTableInfo, sele, seleArgs, orderBy);

            // Partitions past message's own partition in the chosen direction. Each is appended in
            // full, in the same sort order.
            List<ChatMessageTableInfo> tableInfos = ChatTableDao.getTableInfosBeyond(ConversationKey.of(msgTableInfo.msgType, msgTableInfo.targetId),
                    rowLocator.partitionId, older);
            if (null != tableInfos) {
                for (ChatMessageTableInfo tableInfo : tableInfos) {
                    queryMessages(result, resolver, tableInfo, null, null, orderBy);
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        if (older) {
            // If query result should be older->newer, then we need to reverse the list.
            Collections.reverse(result);
        }
        return result;
    }

    /**
     * Unfiltered form of getNearbyMessagesFiltered.
     */
    public static List<ChatMessage> getNearbyMessages(ChatMessageTableInfo msgTableInfo, ChatMessage message, int count, boolean dirByCreatedDate, StorageResolver resolver) {
        return getNearbyMessagesFiltered(msgTableInfo, message, count, dirByCreatedDate, null, null, resolver);
    }

    /**
     * Returns up to count messages next to message, including message. Unlike getRecentMessages,
     * true here walks toward older rows (DESC) and then reverses them. flagSelection is ANDed with
     * the position predicate in message's own table and used alone in the later partitions, which
     * lie wholly on the wanted side.
     */
    public static List<ChatMessage> getNearbyMessagesFiltered(ChatMessageTableInfo msgTableInfo, ChatMessage message, int count, boolean dirByCreatedDate, String flagSelection, String[] flagSelectionArgs, StorageResolver resolver) {
        // If message direction is older->newer,then we need to get the newer messages.
        // All of these are based on [message].
        List<ChatMessage> result = new ArrayList<ChatMessage>();
        if (!Cache.isInitialized()) {
            return result;
        }

        if (null == message || null == msgTableInfo) {
            return result;
        }

        {
            ActiveAndroid.beginTransaction();
            try {
                String sele = null;
                String orderBy = null;
                if (dirByCreatedDate) {
                    orderBy = "timestamp DESC, msg_id DESC, _id DESC";
                    sele = "(timestamp<?) OR (timestamp=? AND msg_id<?) OR (timestamp=? AND msg_id=? AND _id<=?)";
                } else {
                    orderBy = "timestamp ASC, msg_id ASC, _id ASC";
                    sele = "(timestamp>?) OR (timestamp=? AND msg_id>?) OR (timestamp=? AND msg_id=? AND _id>=?)";
                }
                if (flagSelection != null) {
                    // The parentheses keep the three OR clauses together. Without them, the flag
                    // condition would bind only to the last clause.
                    sele = "(" + sele + ") AND (" + flagSelection + ")";
                }
                TableNames.RowLocator rowLocator = TableNames.locate(message.getKey());

                String startAt = String.valueOf(message.timestamp);
                String msgIdStartAt = String.valueOf(message.msgId);
                // The six position arguments come first, followed by the flag arguments, matching
                // the placeholder order in sele.
                int selArgCount = 6;
                if (flagSelectionArgs != null) {
                    selArgCount += flagSelectionArgs.length;
                }
                String[] seleArgs = new String[selArgCount];
                seleArgs[0] = startAt;
                seleArgs[1] = startAt;
                seleArgs[2] = msgIdStartAt;
                seleArgs[3] = startAt;
                seleArgs[4] = msgIdStartAt;
                seleArgs[5] = String.valueOf(rowLocator.rowId);
                if (flagSelectionArgs != null) {
                    for (int i = 0; i < flagSelectionArgs.length; i++) {
                        seleArgs[i + 6] = flagSelectionArgs[i];
                    }
                }

                SQLiteDatabase db = ActiveAndroid.getDatabase();
                Cursor cursor = null;
                try {
                    cursor = db.query(msgTableInfo.tableName, null, sele, seleArgs, null, null, orderBy, String.valueOf(count));
                    while (cursor.moveToNext()) {
                        ChatMessage msg = readMessage(ConversationKey.of(msgTableInfo.msgType, msgTableInfo.targetId), cursor, msgTableInfo.partitionId, resolver);
                        if (null != msg) {
                            result.add(msg);
                            if (result.size() >= count)
                                break;
                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                // Other partitions are read only when message's own table did not fill count.
                int limitCount = count - result.size();
                if (limitCount > 0) {
                    List<ChatMessageTableInfo> tableInfos = ChatTableDao.getTableInfosBeyond(ConversationKey.of(msgTableInfo.msgType, msgTableInfo.targetId),
                            rowLocator.partitionId, dirByCreatedDate);
                    if (null != tableInfos) {
                        for (ChatMessageTableInfo tableInfo : tableInfos) {
                            if (limitCount <= 0)
                                break;
                            String limit = null;
                            if (limitCount < tableInfo.messageCount) {
                                limit = String.valueOf(limitCount);
                            }
                            // A per-table LIMIT is set only when fewer rows are still needed than
                            // the table holds. The count cap bounds the running total either way.
                            queryMessagesInto(result, resolver, tableInfo, flagSelection, flagSelectionArgs, orderBy, limit, count);
                            limitCount = count - result.size();
                        }
                    }
                }

                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        if (dirByCreatedDate) {
            // If query result should be older->newer, then we need to reverse the list.
            Collections.reverse(result);
        }
        return result;
    }

    /**
     * Returns the messages from msg1 to msg2, inclusive and oldest first. msg1 must not come after
     * msg2. Spanning tables are read in one transaction. For any compareRange result other than -1
     * or 0, or when msg1 is after msg2, the list is empty.
     */
    public static List<ChatMessage> getMessagesBetween(ChatMessageTableInfo msgTableInfo1, ChatMessage msg1,
                                                       ChatMessageTableInfo msgTableInfo2, ChatMessage msg2,
                                                       StorageResolver resolver) {
        List<ChatMessage> result = new ArrayList<ChatMessage>();
        if (null == msgTableInfo1 || null == msg1 || null == msgTableInfo2 || null == msg2) {
            return result;
        }

        String sele = null;
        String orderBy = null;
        int compareDir = msgTableInfo1.compareRange(msgTableInfo2);
        TableNames.RowLocator rowLocator1 = TableNames.locate(msg1.getKey());
        TableNames.RowLocator rowLocator2 = TableNames.locate(msg2.getKey());
        switch (compareDir) {
            case -1: {  // tableInfo1 < tableInfo2
                ActiveAndroid.beginTransaction();
                try {
                    List<ChatMessageTableInfo> midTableInfos;
                    // Query all data from msg1 -> end of tableInfo1
                    String startAt = String.valueOf(msg1.timestamp);
                    String msgIdStartAt = String.valueOf(msg1.msgId);
                    orderBy = "timestamp ASC, msg_id ASC, _id ASC";
                    sele = "(timestamp>?) OR (timestamp=? AND msg_id>?) OR (timestamp=? AND msg_id=? AND _id>=?)";
                    String[] seleArgs = new String[]{
                            startAt,
                            startAt,
                            msgIdStartAt,
                            startAt,
                            msgIdStartAt,
                            String.valueOf(rowLocator1.rowId)};
                    // The lower bound is inclusive, so msg1 itself is the first row taken from its
                    // table.
                    queryMessages(result, resolver, msgTableInfo1, sele, seleArgs, orderBy);

                    // Query all data between tableInfo1 <-> tableInfo2 excluded
                    midTableInfos = ChatTableDao.getTableInfosBetween(
                            ConversationKey.of(msgTableInfo1.msgType, msgTableInfo1.targetId), msgTableInfo1.partitionId, msgTableInfo2.partitionId);
                    for (ChatMessageTableInfo tableInfo : midTableInfos) {
                        queryMessages(result, resolver, tableInfo, null, null, orderBy);
                    }

                    // Query all data from begin of tableInfo2 -> msg2
                    startAt = String.valueOf(msg2.timestamp);
                    msgIdStartAt = String.valueOf(msg2.msgId);
                    // The mirrored predicate keeps rows up to and including msg2, still in
                    // ascending order, so the list stays sorted across tables.
                    sele = "(timestamp<?) OR (timestamp=? AND msg_id<?) OR (timestamp=? AND msg_id=? AND _id<=?)";
                    seleArgs = new String[]{
                            startAt,
                            startAt,
                            msgIdStartAt,
                            startAt,
                            msgIdStartAt,
                            String.valueOf(rowLocator2.rowId)};
                    queryMessages(result, resolver, msgTableInfo2, sele, seleArgs, orderBy);
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
                break;
            }
            case 0: {   // tableInfo1 == tableInfo2
                // -1: msg1 comes before msg2, 0: both are at the same position
                switch (msg1.compareOrder(msg2)) {
                    case -1: {
                        String startAt = String.valueOf(msg1.timestamp);
                        String msgIdStartAt = String.valueOf(msg1.msgId);
                        orderBy = "timestamp ASC, msg_id ASC, _id ASC";
                        // Both tuple predicates are ANDed inside one table: at or after msg1 and
                        // at or before msg2. The twelve arguments follow that order.
                        sele = "((timestamp>?) OR (timestamp=? AND msg_id>?) OR (timestamp=? AND msg_id=? AND _id>=?)) AND "+
                                "((timestamp<?) OR (timestamp=? AND msg_id<?) OR (timestamp=? AND msg_id=? AND _id<=?))";
                        String[] seleArgs = new String[]{
                                startAt,
                                startAt,
                                msgIdStartAt,
                                startAt,
                                msgIdStartAt,
                                String.valueOf(rowLocator1.rowId),
                                String.valueOf(msg2.timestamp),
                                String.valueOf(msg2.timestamp),
                                String.valueOf(msg2.msgId),
                                String.valueOf(msg2.timestamp),
                                String.valueOf(msg2.msgId),
                                String.valueOf(rowLocator2.rowId)};
                        queryMessages(result, resolver, msgTableInfo1, sele, seleArgs, orderBy);
                        break;
                    }
                    case 0: {
                        // Same position means a one-message range, so msg1 is returned without a
                        // query.
                        result.add(msg1);
                        break;
                    }
                    default:
                        break;
                }

                break;
            }
            default:
                break;
        }

        return result;
    }


    /**
     * Collects column definitions and index groupings and emits the DDL for one table. Columns sit
     * in a HashMap, so their order in CREATE TABLE follows hash iteration, not insertion. Columns
     * added under the same index name share one composite index.
     */
    public static class TableSchemaBuilder {
        private final Map<String, ColumnDefinition> columns = new HashMap<String, ColumnDefinition>();
        private final Map<String, List<ColumnDefinition>> indexes = new HashMap<String, List<ColumnDefinition>>();

        public <T> TableSchemaBuilder addColumn(String name, Class<T> type) {
            return addColumn(name, type, 0);
        }

        public <T> TableSchemaBuilder addColumn(String name, Class<T> type, int flags) {
            return addColumn(name, type, flags, (String[]) null);
        }

        public <T> TableSchemaBuilder addColumn(String name, Class<T> type, int flags, String[] indexNames) {
            return addColumn(name, type, flags, null, indexNames);
        }

        public <T> TableSchemaBuilder addColumn(String name, Class<T> type, String[] indexNames) {
            return addColumn(name, type, 0, null, indexNames);
        }

        /**
         * The shorter overloads all land here, with flags 0, a null default or null index names.
         */
        public <T> TableSchemaBuilder addColumn(String name, Class<T> type, int flags, T defaultValue, String[] indexNames) {
            ColumnDefinition cd = new ColumnDefinition(name, flags, type, defaultValue);
            columns.put(name, cd);

            if (indexNames != null && indexNames.length > 0) {
                for (String indexName : indexNames) {
                    // An index name seen for the first time gets a new list. Later columns under
                    // that name are appended to it.
                    List<ColumnDefinition> cds = null;
                    if (indexes.containsKey(indexName)) {
                        cds = indexes.get(indexName);
                    }

                    if (null == cds) {
                        cds = new ArrayList<ColumnDefinition>();
                        indexes.put(indexName, cds);
                    }
                    cds.add(cd);
                }
            }
            return this;
        }

        /**
         * Returns the CREATE TABLE statement first, then one CREATE INDEX per index name, so the
         * array always has at least one entry. The index statements carry no IF NOT EXISTS, and
         * ensureTableInfo runs them only after hasTable reports the table missing.
         */
        public String[] toSql(String tableName) {
            String[] result = new String[indexes.size() + 1];
            StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
            builder.append(tableName);
            builder.append(" ( ");

            if (!columns.isEmpty()) {
                boolean first = true;
                for (Map.Entry<String, ColumnDefinition> column : columns.entrySet()) {
                    if (!first) {
                        builder.append(", ");
                    }
                    builder.append(column.getValue().toColumnDefinition());
                    first = false;
                }
            }
            builder.append(" )");

            result[0] = builder.toString();

            if (!indexes.isEmpty()) {
                int i = 1;
                for (Map.Entry<String, List<ColumnDefinition>> ii : indexes.entrySet()) {
                    // Index names combine the table name and the index key. Example: table t with
                    // index key k gives "CREATE INDEX index_t_k ON t(col)".
                    builder = new StringBuilder("CREATE INDEX ");
                    builder.append("index_");
                    builder.append(""+tableName);
                    builder.append("_");
                    builder.append(ii.getKey());
                    builder.append(" ON ");
                    builder.append(tableName);
                    builder.append("(");

                    boolean first = true;
                    for (ColumnDefinition columnDefinition : ii.getValue()) {
                        if (!first) {
                            builder.append(", ");
                        }
                        builder.append(columnDefinition.name);
                        first = false;
                    }
                    builder.append(")");
                    result[i] = builder.toString();
                    i++;
                }
            }

            return result;
        }
    }

    /**
     * Describes one column: its name, flag bits, Java type and optional default. The constructor
     * maps the Java type to an SQLite type name.
     */
    public static class ColumnDefinition<T> {
        public static final int FLAGS_PRIMARY = 1;      // primary key
        public static final int FLAGS_UNIQUE = 2;       // unique，not null

        /**
         * Honored only together with FLAGS_PRIMARY, as toColumnDefinition shows.
         */
        public static final int FLAGS_AUTOINCREMENT = 8;

        public String name;
        public String sqlType;
        public int flags;
        public Class javaType;
        public T defaultValue;

        public ColumnDefinition(String name, int flags, Class<T> javaType, T defaultValue) {
            this.name = name;
            this.flags = flags;
            this.defaultValue = defaultValue;

            if (null != javaType) {
                this.javaType = javaType;
                // Example mappings: Long or int gives INTEGER, Double gives REAL, Boolean gives
                // INTEGER, and String or char gives TEXT.
                if (Byte.class.isAssignableFrom(javaType) || byte.class.isAssignableFrom(javaType)
                    || Short.class.isAssignableFrom(javaType) || short.class.isAssignableFrom(javaType)
                    || Integer.class.isAssignableFrom(javaType) || int.class.isAssignableFrom(javaType)
                    || Long.class.isAssignableFrom(javaType) || long.class.isAssignableFrom(javaType)) {
                    this.sqlType = "INTEGER";
                } else if (Float.class.isAssignableFrom(javaType) || float.class.isAssignableFrom(javaType)
                            || Double.class.isAssignableFrom(javaType) || double.class.isAssignableFrom(javaType)) {
                    this.sqlType = "REAL";
                } else if (Boolean.class.isAssignableFrom(javaType) || boolean.class.isAssignableFrom(javaType)) {
                    this.sqlType = "INTEGER";
                } else if (Character.class.isAssignableFrom(javaType) || char.class.isAssignableFrom(javaType)) {
                    this.sqlType = "TEXT";
                } else if (String.class.isAssignableFrom(javaType)) {
                    this.sqlType = "TEXT";
                } else if (Byte[].class.isAssignableFrom(javaType) || byte[].class.isAssignableFrom(javaType)) {
                    this.sqlType = "BLOB";
                }
            }
        }

        /**
         * Renders one column clause for CREATE TABLE. Example: _id gives "_id INTEGER PRIMARY KEY
         * AUTOINCREMENT", and msg_id gives "msg_id INTEGER DEFAULT -1". The default is written
         * through toString without quoting.
         */
        public String toColumnDefinition() {
            StringBuilder builder = new StringBuilder(name);
            builder.append(" ");
            builder.append(sqlType);
            if ((flags & FLAGS_PRIMARY) == FLAGS_PRIMARY) {
                builder.append(" PRIMARY KEY");
                if ( (flags & FLAGS_AUTOINCREMENT) == FLAGS_AUTOINCREMENT ) {
                    builder.append(" AUTOINCREMENT");
                }
            } else {
                // A primary key skips this branch. For other columns, the UNIQUE flag adds both
                // UNIQUE and NOT NULL.
                if ((flags & FLAGS_UNIQUE) == FLAGS_UNIQUE) {
                    builder.append(" UNIQUE");
                }
                if ((flags & FLAGS_UNIQUE) == FLAGS_UNIQUE) {
                    builder.append(" NOT NULL");
                }
            }

            if (defaultValue != null ) {
                builder.append(" DEFAULT ");
                builder.append(defaultValue.toString());
            }
            return builder.toString();
        }
    }
}
