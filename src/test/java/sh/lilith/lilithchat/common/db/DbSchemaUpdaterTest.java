/*
 * Checks that opening a user's chat database migrates a file left by an older schema and that
 * per-conversation partition tables are made once. Each test calls
 * DbSchemaUpdater.initDatabaseForUser for a user id first, then works on
 * ActiveAndroid.getDatabase(). That handle belongs to the user opened last, so the order of opens
 * decides which file the assertions read.
 */
package sh.lilith.lilithchat.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;
import sh.lilith.lilithchat.pojo.NewFriendReq;

@RunWith(RobolectricTestRunner.class)
public class DbSchemaUpdaterTest {
    /**
     * Runs after each test so the next test's initDatabaseForUser opens its database with no
     * earlier user's handle still cached.
     */
    @After
    public void closeDatabase() {
        Cache.dispose();
    }

    /**
     * Reads the row count with raw SQL, which checks the table itself and not the model layer.
     */
    private static long count(SQLiteDatabase db, String table) {
        // COUNT(*) always yields exactly one row, even for an empty table, so moveToFirst and
        // getLong(0) have a row to read.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            // Closed in finally so a failed read does not leave the cursor open.
            c.close();
        }
    }

    @Test
    public void eachUserGetsOwnDatabaseBroughtUpToTheCurrentColumns() {
        Context context = RuntimeEnvironment.getApplication();
        // a database written by an older version: tables without the later columns
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("lilithchat.db_42.db"), null);
        // Both tables are built by hand without the columns the current models need, so the open
        // below has something to add.
        old.execSQL("CREATE TABLE new_friend_req (Id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, request_id INTEGER,"
                + " nickname TEXT, avatar_url TEXT, timestamp INTEGER)");
        old.execSQL("CREATE TABLE conversation_message (Id INTEGER PRIMARY KEY AUTOINCREMENT, msg_type INTEGER, sender_id INTEGER,"
                + " sender_name TEXT, avatar_url TEXT, content TEXT, content_type INTEGER, recv_msg_setting INTEGER, ext_setting INTEGER,"
                + " unread_count INTEGER, unread_index INTEGER, timestamp INTEGER, is_sticky INTEGER, draft TEXT, notify_me INTEGER,"
                + " notify_me_msg_index INTEGER, notify_me_content TEXT)");
        // Only a few columns are set; the rest stay NULL, as rows from the older schema would.
        old.execSQL("INSERT INTO new_friend_req (uid, timestamp) VALUES (7, 1000)");
        old.execSQL("INSERT INTO conversation_message (msg_type, sender_id, sender_name) VALUES (2, 8, 'old friend')");
        old.close();

        // Opens the file made above for user 42; the assertions below prove it was migrated in
        // place and not replaced.
        DbSchemaUpdater.initDatabaseForUser(context, 42);
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        assertTrue(DbSchemaUpdater.hasColumn(db, "new_friend_req", "request_source"));
        assertTrue(DbSchemaUpdater.hasColumn(db, "new_friend_req", "status"));
        assertTrue(DbSchemaUpdater.hasColumn(db, "conversation_message", "last_read_msg_id"));
        assertTrue(DbSchemaUpdater.hasColumn(db, "user_basic_info2", "guild_json"));
        assertTrue(DbSchemaUpdater.hasIndex(db, "llc_unx_conversation_message"));
        // One row both before and after the migration, so adding columns kept the existing data.
        assertEquals(1, count(db, "new_friend_req"));
        // rows written before the migration stay listed
        assertEquals("old friend", ConversationMessageDao.getAvailableMessages().get(0).senderName);
        // a repeated open changes nothing
        assertFalse(DbSchemaUpdater.addColumnIfMissing(db, "new_friend_req", "status", "INTEGER", "0"));

        NewFriendReq req = new NewFriendReq();
        // Inserting through the model succeeds only if every mapped column now exists; the count
        // goes from 1 to 2.
        req.save();
        assertEquals(2, count(db, "new_friend_req"));

        // a device language that writes other digits opens the same file
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"));
        try {
            DbSchemaUpdater.initDatabaseForUser(context, 43);
        } finally {
            Locale.setDefault(locale);
        }
        // The file for user 43 must carry the ASCII digits 43 in its name, even though the default
        // locale formats numbers with Thai digits.
        assertTrue(context.getDatabasePath("lilithchat.db_43.db").exists());
        // ActiveAndroid now points at the new user's empty database, not at user 42's two rows.
        assertEquals(0, count(ActiveAndroid.getDatabase(), "new_friend_req"));
    }

    @Test
    public void partitionTableIsMadeOnceAndAFailedOneLeavesNoInfo() {
        Context context = RuntimeEnvironment.getApplication();
        DbSchemaUpdater.initDatabaseForUser(context, 44);
        // The conversation key (1, 5) is used for both the table that succeeds and the one that
        // fails.
        ConversationKey ck = ConversationKey.of(1, 5L);

        // Index 0 creates the first partition table and its info row.
        ChatMessageTableInfo info = ChatMessageInternalDao.ensureTableInfo(ck, 0);
        assertNotNull(info);
        assertTrue(DbSchemaUpdater.hasTable(ActiveAndroid.getDatabase(), info.tableName));
        // A second call with the same key and index returns the stored info row, with the same id,
        // and does not make a new table.
        assertEquals(info.getId(), ChatMessageInternalDao.ensureTableInfo(ck, 0).getId());

        // an index of that name already exists, so the partition's DDL fails and is rolled back
        String table = TableNames.tableName(ck, TableNames.partitionMaxId(1));
        // Takes the index name partition 1's DDL would create, so building that partition fails
        // partway.
        ActiveAndroid.execSQL("CREATE INDEX index_" + table + "_" + TableNames.indexName("msg_id") + " ON chat_image(url)");
        // On the failed DDL, ensureTableInfo returns null, and the two checks below show the table
        // and its info row are both absent.
        assertNull(ChatMessageInternalDao.ensureTableInfo(ck, 1));
        assertFalse(DbSchemaUpdater.hasTable(ActiveAndroid.getDatabase(), table));
        assertNull(ChatTableDao.queryPartition(ck, 1));
    }
}
