package sh.lilith.lilithchat.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;

import java.util.Locale;

import sh.lilith.lilithchat.pojo.ChatImage;
import sh.lilith.lilithchat.pojo.ChatMessageExt;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.GroupMemberInfo;
import sh.lilith.lilithchat.pojo.MultiUserConfig;
import sh.lilith.lilithchat.pojo.NewFriendReq;
import sh.lilith.lilithchat.pojo.NewFriendReqToOthers;
import sh.lilith.lilithchat.pojo.ShareMessage;
import sh.lilith.lilithchat.pojo.ShareMessageChannel;
import sh.lilith.lilithchat.pojo.UnreadCount;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.sdk.logger.LogItem;

public class DbSchemaUpdater {

    /**
     * Until this returns, DAO calls see either the previous user's database or the empty results
     * the DAOs give when Cache is not initialized. For userId 42 the file is named
     * lilithchat.db_42.db, so each account keeps separate data.
     */
    public static void initDatabaseForUser(Context context, long userId) {
        if (Cache.isInitialized()) {
            // ActiveAndroid keeps one global database, and initialize does nothing while Cache is
            // already set up, so the old one is disposed first for the new file to open.
            Cache.dispose();
        }

        Configuration.Builder cb = createConfiguration(context);
        // The id is written in Latin digits whatever the device's locale, so the name stays the same.
        cb.setDatabaseName(String.format(Locale.US, "%s_%d.db", "lilithchat.db", userId));
        ActiveAndroid.initialize(cb.create());


        // Available only after initialize; every step below writes to this user's file.
        SQLiteDatabase db = ActiveAndroid.getDatabase();

        // 好友请求的来源渠道
        addColumnIfMissing(db, "new_friend_req", "request_source", "int", null);

        // A DEFAULT also fills rows that already exist, so old conversations read 0 here rather
        // than NULL; request_source above has no default, and its old rows stay NULL.
        addColumnIfMissing(db, "conversation_message", "uid", "long", "0");

        addColumnIfMissing(db, "user_basic_info2", "sub_title_list", "TEXT", "''");
        addColumnIfMissing(db, "user_basic_info2", "avatar_frame_url", "TEXT", "''");
        addColumnIfMissing(db, "user_basic_info2", "bubble_configs_json", "TEXT", "''");
        addColumnIfMissing(db, "user_basic_info2", "vip_level", "INTEGER", "0");
        addColumnIfMissing(db, "user_basic_info2", "guild_json", "TEXT", "''");
        addColumnIfMissing(db, "new_friend_req", "status", "INTEGER", "0");

        // If the table already holds two rows with the same msg_type and sender_id, SQLite refuses
        // the unique index. createUniqueIndex swallows that error, and because the index is then
        // absent, the attempt repeats on the next initialization.
        createUniqueIndex(db, "llc_unx_conversation_message", "conversation_message", new String[]{"msg_type", "sender_id"});

        addColumnIfMissing(db, "chat_image", "show_origin", "int", "0");
        addColumnIfMissing(db, "conversation_message", "last_msg_id", "long", "0");
        addColumnIfMissing(db, "conversation_message", "last_read_msg_id", "long", "0");
        addColumnIfMissing(db, "conversation_message", "available", "int", "1");
        addColumnIfMissing(db, "conversation_message", "notify_msg_index_list", "TEXT", "''");
        addColumnIfMissing(db, "conversation_message", "active_timestamp", "long", "0");
    }


    public static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (cursor == null) return false;
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if (columnName.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }


    /**
     * Returns true only when it ran ALTER TABLE. defaultValue is spliced into the SQL as written,
     * so text defaults need their own quotes, as in "''", and null omits the DEFAULT clause.
     * Example: (conversation_message, uid, long, "0") gives ALTER TABLE conversation_message ADD
     * COLUMN uid long DEFAULT 0. Errors from execSQL are not caught here.
     */
    public static boolean addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName,
                                             String columnType, String defaultValue) {
        if (hasColumn(db, tableName, columnName)) {
            return false;
        }

        if (defaultValue != null) {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + " DEFAULT " + defaultValue);
        } else {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType);
        }

        return true;
    }

    public static boolean hasIndex(SQLiteDatabase db, String indexName) {
        Cursor cursor = db.rawQuery("PRAGMA index_info(" + indexName + ")", null);
        if (cursor == null) return false;
        try {
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns false both when the index already exists and when creation throws, so false alone
     * does not tell which happened. Columns are joined with commas: {msg_type, sender_id} becomes
     * (msg_type, sender_id).
     */
    public static boolean createUniqueIndex(SQLiteDatabase db, String indexName,
                                            String tableName, String[] columns) {
        if (hasIndex(db, indexName)) {
            return false;
        }

        try {
            db.execSQL("CREATE UNIQUE INDEX " + indexName + " ON " + tableName + "(" + TextUtils.join(", ", columns) + ");");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the builder rather than a finished Configuration, so initDatabaseForUser can still
     * set the per-user name before create().
     */
    public static Configuration.Builder createConfiguration(Context context) {
        return new Configuration.Builder(context)
                .setDatabaseVersion(31)
                .addModelClass(ConversationMessage.class)
                .addModelClass(ChatImage.class)
                .addModelClass(UnreadCount.class)
                .addModelClass(NewFriendReq.class)
                .addModelClass(ChatMessageExt.class)
                .addModelClass(GroupMemberInfo.class)
                .addModelClass(UserBasicInfo.class)
                .addModelClass(ChatMessageTableInfo.class)
                .addModelClass(LogItem.class)
                .addModelClass(NewFriendReqToOthers.class)
                .addModelClass(MultiUserConfig.class)
                .addModelClass(ShareMessage.class)
                .addModelClass(ShareMessageChannel.class);
    }

    public static boolean hasTable(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        try {
            String sql = "SELECT name FROM sqlite_master WHERE type=? AND name=?";
            cursor = db.rawQuery(sql, new String[]{"table", tableName});
            if (cursor != null && cursor.moveToNext()) {
                return true;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
