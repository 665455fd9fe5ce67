/*
 * Stores SDK log, crash and report entries as rows of one SQLite table keyed by an autoincrement
 * id, each row holding a type code, a millisecond timestamp and JSON text. Inserts go through
 * insert, which by default skips a row when the same type and text were stored within an hour of
 * the given timestamp. The query methods read rows by type, parse each text as JSON, and add the
 * timestamp or row id to it. Rows that fail to parse are skipped. Callers can pass the ids of rows
 * they have handled to deleteByIds.
 */
package com.galnotra.sdk.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class LogSQLiteHelper extends SQLiteOpenHelper {
    private final static String TAG = "LogSQLiteHelper";
    /**
     * Codes 0 to 2 are the ones the convenience insert and query methods here use. The public
     * codes from 3 upward are not referenced inside this class; they reach the table through the
     * type argument of insert, queryCountByType or queryLLHReportByType.
     */
    static final int LOG_TYPE_LOG = 0;
    static final int LOG_TYPE_CRASH = 1;
    static final int LOG_TYPE_REPORT = 2;

    public static final int LOG_TYPE_REPORT_INIT = 3;
    public static final int LOG_TYPE_REPORT_GET_VERSION = 4;
    public static final int LOG_TYPE_REPORT_BEGIN_LOGIN = 5;
    public static final int LOG_TYPE_REPORT_END_LOGIN = 6;
    public static final int LOG_TYPE_REPORT_DOWNLOAD = 7;
    public static final int LOG_TYPE_REPORT_PRE_PAY = 8;
    public static final int LOG_TYPE_REPORT_PAY_FAILED = 9;
    public static final int LOG_TYPE_REPORT_ERROR_LOG = 10;
    public static final int LOG_TYPE_REPORT_PAY_SUCESS = 11;

    private final static long MIN_REPORT_GAP = 3600000; // 1Hour
    private final static String TABLE_LOG = "log";
    private final static String COLUMN_LOG_ID = "id";
    private final static String COLUMN_LOG_TYPE = "type";
    private final static String COLUMN_LOG_TIMESTAMP = "timestamp";
    private final static String COLUMN_LOG_TEXT = "text";
    /**
     * Filled by String.format with the table and column names. AUTOINCREMENT makes ids grow with
     * insertion order and never reuses them after deletes.
     */
    private final static String SQL_CREATE_LOG_TABLE = "CREATE TABLE IF NOT EXISTS %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT," + "%s INTEGER," + "%s INTEGER," + "%s TEXT)";
    private final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";
    private final static String SQL_DELETE = "%s = ?";
    /**
     * Yields the newest timestamp among rows with exactly the given type and text, with LIMIT
     * filled as 1; insert compares against it to suppress duplicates.
     */
    private final static String SQL_QUERY_LAST_REPORT = "SELECT %s FROM %s WHERE %s = ? and %s = ? ORDER BY %s DESC LIMIT %s";
    private final static String SQL_QUERY_COUNT = "SELECT COUNT(*) FROM %s";
    private final static String SQL_QUERY_COUNT_BY_TYPE = "SELECT COUNT(*) FROM %s WHERE %s = ?";
    private final static String SQL_QUERY_LOG = "SELECT %s,%s,%s,%s FROM %s WHERE %s = ? OR %s = ? ORDER BY %s DESC LIMIT %s";
    /**
     * The order placeholder takes SEQ_TYPE_ASC or SEQ_TYPE_DESC, and the limit is formatted
     * straight into the SQL while the type is bound as an argument.
     */
    private final static String SQL_QUERY_LOG_BY_TYPE = "SELECT %s,%s,%s FROM %s WHERE %s = ? ORDER BY %s %s LIMIT %s";
    private final static String SEQ_TYPE_DESC = "DESC";
    private final static String SEQ_TYPE_ASC = "ASC";

    public LogSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format(SQL_CREATE_LOG_TABLE, TABLE_LOG, COLUMN_LOG_ID, COLUMN_LOG_TYPE, COLUMN_LOG_TIMESTAMP, COLUMN_LOG_TEXT)
        );
    }

    /**
     * Any version change discards every stored row, because the table is dropped and recreated
     * empty instead of migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(String.format(SQL_DROP_TABLE, TABLE_LOG));
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(String.format(SQL_DROP_TABLE, TABLE_LOG));
        onCreate(db);
    }

    /**
     * These wrappers fix the type and always apply the duplicate filter, so repeating a text
     * within the gap returns false.
     */
    public boolean insertLog(long timestamp, String text) {
        return insert(timestamp, text, LOG_TYPE_LOG, true);
    }

    public boolean insertCrash(long timestamp, String text) {
        return insert(timestamp, text, LOG_TYPE_CRASH, true);
    }

    public boolean insertReport(long timestamp, String text) {
        return insert(timestamp, text, LOG_TYPE_REPORT, true);
    }

    /**
     * Returns true only when a row was written. It returns false for null or empty text, for a
     * filtered duplicate, or when SQLiteDatabase.insert reports -1.
     */
    public boolean insert(long timestamp, String text, int type, boolean isFilter) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        boolean okFilter = true;
        if (isFilter) {
            SQLiteDatabase readableDB = getReadableDatabase();
            Cursor cursor = readableDB.rawQuery(String.format(SQL_QUERY_LAST_REPORT, COLUMN_LOG_TIMESTAMP, TABLE_LOG, COLUMN_LOG_TYPE, COLUMN_LOG_TEXT, COLUMN_LOG_TIMESTAMP, 1),
                    new String[]{"" + type, text});
            // With no earlier matching row the reference stays 0, so an epoch-millisecond
            // timestamp passes the filter; only timestamps below 3,600,000 would be rejected.
            long maxTimeStamp = 0;
            if (cursor.moveToNext()) {
                maxTimeStamp = cursor.getLong(0);
            }
            cursor.close();
            // Example: a matching row at 5,000,000 and a new timestamp of 7,000,000 differ by
            // 2,000,000, which is under the 3,600,000 gap, so the insert is skipped. Because of
            // the absolute value, a new timestamp up to an hour earlier than the stored one is
            // also rejected.
            if (Math.abs(timestamp - maxTimeStamp) < MIN_REPORT_GAP) {
                okFilter = false;
            }
            if (okFilter) {
                SQLiteDatabase writableDB = getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_LOG_TYPE, type);
                contentValues.put(COLUMN_LOG_TIMESTAMP, timestamp);
                contentValues.put(COLUMN_LOG_TEXT, text);
                long r = writableDB.insert(TABLE_LOG, null, contentValues);
                return (r != -1);
            } else {
                return false;
            }
        } else {
            // The unfiltered path writes unconditionally, so identical entries can accumulate.
            SQLiteDatabase writableDB = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_LOG_TYPE, type);
            contentValues.put(COLUMN_LOG_TIMESTAMP, timestamp);
            contentValues.put(COLUMN_LOG_TEXT, text);
            long r = writableDB.insert(TABLE_LOG, null, contentValues);
            return (r != -1);
        }
    }

    /**
     * Counts rows of every type; 0 if the cursor yields nothing.
     */
    public long queryCount() {
        SQLiteDatabase readableDB = getReadableDatabase();
        Cursor cursor = readableDB.rawQuery(String.format(SQL_QUERY_COUNT, TABLE_LOG), null);
        long count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getLong(0);
        }
        cursor.close();
        return count;

    }

    public long queryCountByType(int type) {
        SQLiteDatabase readableDB = getReadableDatabase();
        Cursor cursor = readableDB.rawQuery(String.format(SQL_QUERY_COUNT_BY_TYPE, TABLE_LOG, COLUMN_LOG_TYPE),
                new String[]{"" + type});
        long count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getLong(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Returns up to limit rows of the LOG and CRASH types together, newest timestamp first. A
     * non-positive limit returns an empty list without opening the database.
     */
    public List<LogItem> queryLogsOrCrashes(int limit) {
        List<LogItem> result = new ArrayList<LogItem>();
        if (limit <= 0) {
            return result;
        }
        SQLiteDatabase readableDB = getReadableDatabase();
        Cursor cursor = readableDB.rawQuery(String.format(SQL_QUERY_LOG, COLUMN_LOG_ID, COLUMN_LOG_TYPE, COLUMN_LOG_TIMESTAMP, COLUMN_LOG_TEXT,
                TABLE_LOG, COLUMN_LOG_TYPE, COLUMN_LOG_TYPE, COLUMN_LOG_TIMESTAMP, "" + limit),
                new String[]{"" + LOG_TYPE_LOG, "" + LOG_TYPE_CRASH});
        while (cursor.moveToNext()){
            long id = cursor.getLong(0);
            int type = cursor.getInt(1);
            long timestamp = cursor.getLong(2);
            String text = cursor.getString(3);
            // Each text must parse as a JSON object, and a "ts" field holding the timestamp as a
            // string is added or overwritten. Rows that do not parse are logged and dropped, so
            // the list can hold fewer than limit items even when enough rows exist.
            try {
                JSONObject newJSONObj = new JSONObject(text);
                newJSONObj.put("ts", "" + timestamp);
                result.add(new LogItem(id, type, timestamp, newJSONObj.toString()));
            } catch (JSONException e) {
                LogUtils.w(TAG, "warning:", e);
            }
        }
        cursor.close();
        return result;
    }

    public List<LogItem> queryLogs(int limit) {
        return queryByType(LOG_TYPE_LOG, limit, SEQ_TYPE_ASC);
    }

    public List<LogItem> queryCrashes(int limit) {
        return queryByType(LOG_TYPE_CRASH, limit, SEQ_TYPE_ASC);
    }

    public List<LogItem> queryReports(int limit) {
        return queryByType(LOG_TYPE_REPORT, limit, SEQ_TYPE_ASC);
    }

    /**
     * Same rows as queryReports but newest first; the other typed queries return the oldest first.
     */
    public List<LogItem> queryReportsDesc(int limit) {
        return queryByType(LOG_TYPE_REPORT, limit, SEQ_TYPE_DESC);
    }

    /**
     * The order string is inserted verbatim into the SQL, so it must be one of the ASC/DESC
     * constants. The type column is not selected; each item carries the requested type.
     */
    private List<LogItem> queryByType(int type, int lmt, String order) {
        List<LogItem> result = new ArrayList<LogItem>();
        if (lmt <= 0) {
            return result;
        }

        SQLiteDatabase readableDB = getReadableDatabase();
        Cursor cursor = readableDB.rawQuery(String.format(SQL_QUERY_LOG_BY_TYPE, COLUMN_LOG_ID, COLUMN_LOG_TIMESTAMP, COLUMN_LOG_TEXT,
                TABLE_LOG, COLUMN_LOG_TYPE, COLUMN_LOG_TIMESTAMP, order,
                "" + lmt), new String[]{"" + type});
        while (cursor.moveToNext()){
            long id = cursor.getLong(0);
            long timeStamp = cursor.getLong(1);
            String text = cursor.getString(2);
            try {
                JSONObject newJSONObj = new JSONObject(text);
                newJSONObj.put("ts", "" + timeStamp);
                result.add(new LogItem(id, type, timeStamp, newJSONObj.toString()));
            } catch (JSONException e) {
                LogUtils.w(TAG, "warning:", e);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Reads up to lmt rows of the given type, oldest first, and flattens each JSON text into a
     * string map. Unlike the other queries it adds "seq_id" with the row id instead of "ts", so
     * callers get the id they need for deleteByIds.
     */
    public List<Map<String, String>> queryLLHReportByType(int type, int lmt) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        if (lmt <= 0) {
            return result;
        }

        SQLiteDatabase readableDB = getReadableDatabase();
        Cursor cursor = readableDB.rawQuery(String.format(SQL_QUERY_LOG_BY_TYPE, COLUMN_LOG_ID, COLUMN_LOG_TIMESTAMP, COLUMN_LOG_TEXT,
                TABLE_LOG, COLUMN_LOG_TYPE, COLUMN_LOG_TIMESTAMP, SEQ_TYPE_ASC,
                "" + lmt), new String[]{"" + type});

        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            long timeStamp = cursor.getLong(1);
            String text = cursor.getString(2);
            try {
                Map<String, String> map = new HashMap<String, String>();
                JSONObject newJSONObj = new JSONObject(text);
                newJSONObj.put("seq_id", "" + id);

                // Only top-level keys are copied. Nested objects or arrays become their JSON text
                // through toString, and numbers or booleans become their string form.
                for (Iterator iterator = newJSONObj.keys(); iterator.hasNext();) {
                    String key = iterator.next().toString();
                    map.put(key, newJSONObj.get(key).toString());
                }
                result.add(map);
            } catch (JSONException e) {
                LogUtils.w(TAG, "warning:", e);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Deletes the given ids inside one transaction so they are removed together. It returns false
     * for null or empty input, or when a delete throws; in that case the transaction ends unmarked
     * and none of the deletes are kept. Ids that match no row are simply ignored.
     */
    public boolean deleteByIds(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        SQLiteDatabase db = getReadableDatabase();
        boolean ok = false;
        db.beginTransaction();
        try {
            for (long i : ids) {
                db.delete(TABLE_LOG, String.format(SQL_DELETE, COLUMN_LOG_ID), new String[]{"" + i});
            }
            db.setTransactionSuccessful();
            ok = true;
        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ex) {
                LogUtils.w(TAG, "warning:", ex);
            }
        }
        return ok;
    }
}
