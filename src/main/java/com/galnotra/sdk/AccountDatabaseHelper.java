/*
 * Keeps signed-in accounts on the device in three SQLite tables: account_info keyed by app uid,
 * third_party keyed by app uid plus login and auth type, and user_extra keyed by app uid plus key.
 * Inserts into account_info can trim that table to the six most recently modified accounts. The
 * same trim deletes credential and extra rows whose uid no longer has an account row. Read methods
 * rebuild User, ThirdPartyLoginInfo or key/value maps from cursors, and account lists come back
 * newest first by modify_time. Raw SQL and where clauses come from String.format templates, so
 * each template's placeholder order must match the argument list passed with it.
 */
package com.galnotra.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG                            = "AccountSQLiteHelper";
    /**
     * Upper bound for every account list returned here and for the number of account_info rows
     * trimOldRecords keeps; for example getRecentUsers(10) is clamped to 6.
     */
    private static final int    MAX_ACCOUNTS                   = 6;
    
    /** @see {@link #onCreate(SQLiteDatabase)} */
    /** 基本用户信息表 */
    private static final String ACCOUNT_TABLE                  = "account_info";
    /**
     * app_uid is the account table's INTEGER PRIMARY KEY, so there is at most one row per uid;
     * modify_time holds System.currentTimeMillis() from the last save and orders every recent
     * list.
     */
    private static final String ACCOUNT_APP_UID_COLUMN         = "app_uid";
    private static final String SHOW_NAME_COLUMN               = "show_name";
    private static final String APP_TOKEN_COLUMN               = "app_token";
    private static final String ACCOUNT_LOGIN_TYPE_COLUMN      = "login_type";
    private static final String ACCOUNT_AUTH_TYPE_COLUMN       = "auth_type";
    private static final String PLATFORM_ID_COLUMN             = "platform_id";
    /**
     * Only savePlatformAccount writes the platform columns; saveUser's update leaves them as they
     * are and its insert leaves them null.
     */
    private static final String PLATFORM_TOKEN_COLUMN          = "platform_token";
    private static final String MODIFY_TIME_COLUMN             = "modify_time";
    
    /** 第三方账户认证信息表 */
    private static final String THIRD_PARTY_TABLE              = "third_party";
    /**
     * Holds the same string as ACCOUNT_APP_UID_COLUMN, and saveUser's update and deleteUser filter
     * account_info with it, so the two must stay equal.
     */
    private static final String APP_UID_COLUMN                 = "app_uid";
    private static final String LOGIN_TYPE_COLUMN              = "login_type";
    private static final String AUTH_TYPE_COLUMN               = "auth_type";
    private static final String OPEN_ID_COLUMN                 = "open_id";
    private static final String ACCESS_TOKEN_COLUMN            = "access_token";
    
    /** 额外开放数据信息表 */
    private static final String USER_EXTRA_TABLE               = "user_extra";
    private static final String USER_EXTRA_APP_UID_COLUMN      = "app_uid";
    private static final String KEY_COLUMN                     = "key";
    private static final String VALUE_COLUMN                   = "value";
    
    /** 语句模板 */
    private static final String WHERE_EQUALS                   = "%s = ?";
    private static final String SQL_DROP_TABLE                 = "DROP TABLE IF EXISTS %s"; // DROP TABLE
    private static final String SQL_DELETE_ORPHANS             = "DELETE FROM %s WHERE %s NOT IN(SELECT %s FROM %s)"; // format: {0}, {1}, {2}, {3}, (DELETE) FROM $(0) WHERE $(1) NOT IN (SELECT $(2) FROM $(3))
    private static final String SQL_CREATE_ACCOUNT_TABLE       = "CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY,%s VARCHAR,%s VARCHAR,%s INTEGER,%s INTEGER,%s INTEGER,%s VARCHAR,%s INTEGER)";
    private static final String SQL_SELECT_ACCOUNT_BY_UID      = "SELECT DISTINCT %s,%s,%s,%s FROM %s WHERE %s = ?";
    private static final String SQL_SELECT_ACCOUNT_DETAIL_BY_UID = "SELECT DISTINCT %s,%s,%s,%s,%s,%s FROM %s WHERE %s = ?";
    private static final String SQL_SELECT_RECENT_ACCOUNTS     = "SELECT %s,%s,%s,%s,%s FROM %s ORDER BY %s DESC LIMIT %s";
    private static final String SQL_SELECT_ACCOUNTS_BY_LOGIN_TYPE  = "SELECT %s,%s,%s,%s,%s FROM %s WHERE %s = ? AND %s = ? ORDER BY %s DESC LIMIT %s";
    private static final String SQL_COUNT_ROWS                 = "SELECT COUNT(*) FROM %s";
    private static final String WHERE_KEY_EQUALS               = "%s = ?";
    /**
     * The subquery keeps modify_time values, not uids, so any row sharing a timestamp with one of
     * the newest six also survives the delete.
     */
    private static final String SQL_DELETE_OLD_ACCOUNTS        = "DELETE FROM %s WHERE %s NOT IN(SELECT %s FROM %s ORDER BY %s DESC LIMIT %s)"; // format: {0}, {1}, {2}, {3}, {4}, {5}, (DELETE) FROM $(0) WHERE $(1) NOT IN (SELECT $(2) FROM $(3) ORDER BY $(4) DESC LIMIT $(5))
    /**
     * The composite key (app_uid, login_type, auth_type) allows one credential per account per
     * login type; under CONFLICT_REPLACE a second save for the same pair overwrites the first.
     */
    private static final String SQL_CREATE_THIRD_PARTY_TABLE   = "CREATE TABLE IF NOT EXISTS %s(%s INTEGER,%s INTEGER,%s INTEGER,%s VARCHAR,%s VARCHAR,PRIMARY KEY(%s,%s,%s))";
    private static final String SQL_SELECT_THIRD_PARTY_BY_UID  = "SELECT DISTINCT %s,%s,%s,%s FROM %s WHERE %s = ?";
    private static final String SQL_SELECT_THIRD_PARTY_BY_KEYS = "SELECT DISTINCT %s,%s FROM %s WHERE %s = ? AND %s = ? AND %s = ?"; // format: {0}, {1}, {2}, {3}, {4}, {5}, (SELECT DISTINCT) $(0), $(1) FROM $(2) WHERE $(3) = ? AND $(4) = ? AND $(5) = ?
    private static final String WHERE_THREE_EQUALS             = "%s = ? AND %s = ? AND %s = ?"; // format: {0}, {1}, {2}, WHERE (1) = ? AND (2) = ? AND (3) = ?
    /** 额外开放数据信息表 */
    private static final String SQL_CREATE_USER_EXTRA_TABLE    = "CREATE TABLE IF NOT EXISTS %s(%s INTEGER,%s VARCHAR,%s VARCHAR,PRIMARY KEY(%s,%s))"; // format: {0} 表名, {1} 主键, {2} 数据键, {3} 数据值, {4} 主键, {5} 数据键, CREATE TABLE IF NOT EXISTS $(0)($(1) INTEGER,$(2) VARCHAR, $(3)VARCHAR, PRIMARY KEY($(4),$(5)))
    private static final String SQL_SELECT_USER_EXTRA_BY_UID   = "SELECT DISTINCT %s,%s FROM %s WHERE %s = ?"; // format: {0} 数据键, {1} 数据值, {2} 表名, {3} 主键, SELECT DISTINCT $(0), $(1) FROM $(2) WHERE $(3) = ?
    
    /**
     * DatabaseHelperProvider passes version 2, the value the onUpgrade branch checks for.
     */
    public AccountDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database has no schema yet and again after onUpgrade or onDowngrade drop
        // tables; IF NOT EXISTS lets a table kept by onUpgrade pass through this call untouched.
        final String CREATE_ACCOUNT_TABLE = String.format(SQL_CREATE_ACCOUNT_TABLE, ACCOUNT_TABLE, // 0
                ACCOUNT_APP_UID_COLUMN, // 1
                SHOW_NAME_COLUMN, // 2
                APP_TOKEN_COLUMN, // 3
                ACCOUNT_LOGIN_TYPE_COLUMN, // 4
                ACCOUNT_AUTH_TYPE_COLUMN, // 5
                PLATFORM_ID_COLUMN, // 6
                PLATFORM_TOKEN_COLUMN, // 7
                MODIFY_TIME_COLUMN); // 8
        final String CREATE_THIRD_PARTY_TABLE = String.format(SQL_CREATE_THIRD_PARTY_TABLE, THIRD_PARTY_TABLE, // 0
                APP_UID_COLUMN, // 1
                LOGIN_TYPE_COLUMN, // 2
                AUTH_TYPE_COLUMN, // 3
                OPEN_ID_COLUMN, // 4
                ACCESS_TOKEN_COLUMN, // 5
                APP_UID_COLUMN, // 6
                LOGIN_TYPE_COLUMN, // 7
                AUTH_TYPE_COLUMN); // 8
        final String CREATE_EXTRA_TABLE = String.format(SQL_CREATE_USER_EXTRA_TABLE, USER_EXTRA_TABLE, // 0
                USER_EXTRA_APP_UID_COLUMN, // 1
                KEY_COLUMN, // 2
                VALUE_COLUMN, // 3
                USER_EXTRA_APP_UID_COLUMN, // 4
                KEY_COLUMN); // 5
        
        db.execSQL(CREATE_ACCOUNT_TABLE);
        db.execSQL(CREATE_THIRD_PARTY_TABLE);
        db.execSQL(CREATE_EXTRA_TABLE);
    }
    
    /**
     * Only an upgrade from 1 to 2 keeps account_info; for example 1 to 3 or 2 to 3 drops all three
     * tables and the saved accounts are lost. The credential and extra tables are dropped on every
     * upgrade, and onCreate then recreates whatever was dropped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 1版本升级到2版本时保留账户表，其他情况直接删表
        if (oldVersion != 1 || newVersion != 2) {
            db.execSQL(String.format(SQL_DROP_TABLE, ACCOUNT_TABLE));
        }
        
        db.execSQL(String.format(SQL_DROP_TABLE, THIRD_PARTY_TABLE));
        db.execSQL(String.format(SQL_DROP_TABLE, USER_EXTRA_TABLE));
        
        onCreate(db);
    }
    
    /**
     * Any downgrade drops all three tables and rebuilds them empty.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 直接删表重建
        db.execSQL(String.format(SQL_DROP_TABLE, ACCOUNT_TABLE));
        db.execSQL(String.format(SQL_DROP_TABLE, THIRD_PARTY_TABLE));
        db.execSQL(String.format(SQL_DROP_TABLE, USER_EXTRA_TABLE));
        
        onCreate(db);
    }
    
    public boolean saveUser(User user) {
        return saveUser(user, true, true);
    }
    
    /**
     * Looks the uid up first and picks insert or update from the result. A new uid is inserted
     * without platform columns and, when deleteExtra is true, the table is trimmed in the same
     * transaction. A known uid is updated in place, refreshing name, token, login type, auth type
     * and modify_time while keeping platform_id and platform_token. A null user returns false.
     */
    public boolean saveUser(User user, boolean cover, boolean deleteExtra) {
        if (user == null) return false;
        
        ContentValues cv = new ContentValues();
        cv.put(ACCOUNT_APP_UID_COLUMN, user.getAppUid());
        cv.put(SHOW_NAME_COLUMN, user.getName());
        cv.put(APP_TOKEN_COLUMN, user.getAppToken());
        // A null LoginType is stored as -1 in both type columns, and those values are what
        // LoginType.parseValue receives on later reads.
        cv.put(ACCOUNT_LOGIN_TYPE_COLUMN, user.getLoginType() == null ? -1 : user.getLoginType().getLoginType());
        cv.put(ACCOUNT_AUTH_TYPE_COLUMN, user.getLoginType() == null ? -1 : user.getLoginType().getAuthType());
        // This timestamp decides recency, so saving an existing user moves it to the front of
        // getRecentUsers and shields it from the next trim.
        cv.put(MODIFY_TIME_COLUMN, System.currentTimeMillis());
        
        if (findUserByUid(user.getAppUid()) == null) {// insert new record
            long row = -1;
            
            // 冲突时中止
            int onConflictBehaviour = SQLiteDatabase.CONFLICT_ABORT;
            if (cover) {
                // 冲突时替换旧纪录
                onConflictBehaviour = SQLiteDatabase.CONFLICT_REPLACE;
            }
            final SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // Under CONFLICT_ABORT, insertWithOnConflict throws on a constraint failure. The
                // catch logs it, endTransaction rolls back because setTransactionSuccessful was
                // never reached, and row stays -1, so false is returned. A failure inside
                // trimOldRecords rolls the insert back the same way.
                row = db.insertWithOnConflict(ACCOUNT_TABLE, null, cv, onConflictBehaviour);
                if (deleteExtra) {
                    trimOldRecords(db);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtils.w(TAG, "warning:", e);
            } finally {
                db.endTransaction();
            }
            return row != -1;
        } else { // update
            final SQLiteDatabase db = getWritableDatabase(); // open writable connection
            // The update runs outside any transaction and skips trimming, since the row count does
            // not change; it returns true when at least one row matched.
            return db.update(ACCOUNT_TABLE, cv, String.format(WHERE_EQUALS, APP_UID_COLUMN), new String[] { user.getAppUid() + "" }) > 0;
        }
    }
    
    public boolean savePlatformAccount(SessionInfo info) {
        return savePlatformAccount(info, true, true);
    }
    
    /**
     * Always inserts, so an existing uid is replaced only when cover is true; with cover false the
     * primary-key conflict is caught and the method returns false. Unlike saveUser, it also stores
     * the session's timestamp in platform_id and its token in platform_token.
     */
    public boolean savePlatformAccount(SessionInfo info, boolean cover, boolean deleteExtra) {
        if (info == null) return false;
        final User user = info.getUser();
        if (user == null) return false;
        final long appUid = user.getAppUid();
        
        // 冲突时中止
        int onConflictBehaviour = SQLiteDatabase.CONFLICT_ABORT;
        if (cover) {
            // 冲突时替换旧纪录
            onConflictBehaviour = SQLiteDatabase.CONFLICT_REPLACE;
        }
        
        final SQLiteDatabase db = getWritableDatabase();
        
        ContentValues cv = new ContentValues();
        cv.put(ACCOUNT_APP_UID_COLUMN, appUid);
        cv.put(SHOW_NAME_COLUMN, user.getName());
        cv.put(APP_TOKEN_COLUMN, user.getAppToken());
        cv.put(ACCOUNT_LOGIN_TYPE_COLUMN, user.getLoginType() == null ? -1 : user.getLoginType().getLoginType());
        cv.put(ACCOUNT_AUTH_TYPE_COLUMN, user.getLoginType() == null ? -1 : user.getLoginType().getAuthType());
        cv.put(PLATFORM_ID_COLUMN, info.getTimestamp());
        cv.put(PLATFORM_TOKEN_COLUMN, info.getToken());
        cv.put(MODIFY_TIME_COLUMN, System.currentTimeMillis());
        
        long row = -1;
        db.beginTransaction();
        try {
            row = db.insertWithOnConflict(ACCOUNT_TABLE, null, cv, onConflictBehaviour);
            if (deleteExtra) {
                trimOldRecords(db);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            db.endTransaction();
        }
        return row != -1;
    }
    
    /**
     * Returns false without opening the database when openId or accessToken is null or empty, or
     * loginType is null. There is no transaction or catch here, so a constraint failure under
     * CONFLICT_ABORT (cover false and a row already stored for this uid and login type) reaches
     * the caller as an exception. The uid is not checked against account_info; a row without an
     * account is removed by the next trimOldRecords.
     */
    public boolean saveThirdParty(long appUid, LoginType loginType, String openId, String accessToken, boolean cover) {
        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(accessToken) || loginType == null) return false;
        
        // 冲突时中止
        int onConflictBehaviour = SQLiteDatabase.CONFLICT_ABORT;
        if (cover) {
            // 冲突时替换旧纪录
            onConflictBehaviour = SQLiteDatabase.CONFLICT_REPLACE;
        }
        
        final SQLiteDatabase db = getWritableDatabase();
        
        ContentValues cv = new ContentValues();
        cv.put(APP_UID_COLUMN, appUid);
        cv.put(LOGIN_TYPE_COLUMN, loginType.getLoginType());
        cv.put(AUTH_TYPE_COLUMN, loginType.getAuthType());
        cv.put(OPEN_ID_COLUMN, openId);
        cv.put(ACCESS_TOKEN_COLUMN, accessToken);
        
        final long row = db.insertWithOnConflict(THIRD_PARTY_TABLE, null, cv, onConflictBehaviour);
        return row != -1;
    }
    
    /*
     * 删除旧纪录
     */
    private void trimOldRecords(SQLiteDatabase db) {
        // Runs inside the caller's transaction. Accounts are trimmed first so that the two orphan
        // deletes that follow also catch the credential and extra rows of accounts just removed.
        // For example, with six accounts stored, inserting a seventh deletes the one with the
        // oldest modify_time together with its third_party and user_extra rows.
        if (db == null) {
            return;
        }
        // 仅保留最近修改的n个账号
        db.execSQL(String.format(SQL_DELETE_OLD_ACCOUNTS, // 0
                ACCOUNT_TABLE, // 1
                MODIFY_TIME_COLUMN, // 2
                MODIFY_TIME_COLUMN, // 3
                ACCOUNT_TABLE, // 4
                MODIFY_TIME_COLUMN, // 5
                MAX_ACCOUNTS));
        
        // 删除没有登录账户的第三方账户认证信息表
        db.execSQL(String.format(SQL_DELETE_ORPHANS, // 0
                THIRD_PARTY_TABLE, // 1
                APP_UID_COLUMN, // 2
                APP_UID_COLUMN, // 3
                ACCOUNT_TABLE)); // 4
        
        // 删除没有登录账户的额外开放数据信息表
        db.execSQL(String.format(SQL_DELETE_ORPHANS, // 0
                USER_EXTRA_TABLE, // 1
                USER_EXTRA_APP_UID_COLUMN, // 2
                USER_EXTRA_APP_UID_COLUMN, // 3
                ACCOUNT_TABLE)); // 4
        
    }
    
    /**
     * A null tpInfo returns false; otherwise its fields go through the same checks as the uid
     * overload.
     */
    public boolean saveThirdParty(ThirdPartyLoginInfo tpInfo, boolean cover) {
        if (tpInfo == null) return false;
        return saveThirdParty(tpInfo.getUid(), tpInfo.getLoginType(), tpInfo.getOpenId(), tpInfo.getAccessToken(), cover);
    }
    
    /**
     * Returns false for a null or empty map. Each key becomes one user_extra row for appUid, and
     * all rows share one transaction that is committed only after the loop finishes. cover picks
     * replace or abort for a key already stored for that uid. result turns false once any insert
     * returns -1 and stays false.
     */
    public boolean saveExtras(long appUid, Map<String, String> extras, boolean cover) {
        if (extras == null || extras.isEmpty()) return false;
        
        // 冲突时中止
        int onConflictBehaviour = SQLiteDatabase.CONFLICT_ABORT;
        if (cover) {
            // 冲突时替换旧纪录
            onConflictBehaviour = SQLiteDatabase.CONFLICT_REPLACE;
        }
        
        final SQLiteDatabase db = getWritableDatabase();
        
        boolean result = true;
        db.beginTransaction();
        try {
            for (String key : extras.keySet()) {
                
                ContentValues cv = new ContentValues();
                cv.put(USER_EXTRA_APP_UID_COLUMN, appUid);
                cv.put(KEY_COLUMN, key);
                cv.put(VALUE_COLUMN, extras.get(key));
                
                final long row = db.insertWithOnConflict(USER_EXTRA_TABLE, null, cv, onConflictBehaviour);
                if (!result || row == -1) {
                    result = false;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            db.endTransaction();
        }
        return result;
    }
    
    public boolean saveExtras(User user, Map<String, String> extras, boolean cover) {
        if (user == null) return false;
        return saveExtras(user.getAppUid(), extras, cover);
    }
    
    public boolean markLoginState(User user, int loginState, boolean cover) {
        if (user == null) return false;
        return markLoginState(user.getAppUid(), loginState, cover);
    }
    
    public boolean markLoginState(long appUid, int loginState, boolean cover) {
        return false;
    }
    
    public int countRecords(long appUid) {
        
        return 0;
    }
    
    /**
     * Returns null when no account_info row has this uid, and saveUser relies on that null to
     * choose insert over update. The selected columns come back as 0 show name, 1 app token, 2
     * login type, 3 auth type, which is the index order read below.
     */
    public User findUserByUid(long appUid) {
        final SQLiteDatabase db = getReadableDatabase(); // open readable connection
        
        Cursor cursor = db.rawQuery(String.format(SQL_SELECT_ACCOUNT_BY_UID, // 0
                SHOW_NAME_COLUMN, // 1
                APP_TOKEN_COLUMN, // 2
                ACCOUNT_LOGIN_TYPE_COLUMN, // 3
                ACCOUNT_AUTH_TYPE_COLUMN, // 4
                ACCOUNT_TABLE, // 5
                ACCOUNT_APP_UID_COLUMN), // 6
                new String[] { appUid + "" });
        User user = null;
        // The primary key allows at most one matching row, so only the first row is read.
        if (cursor.moveToNext()) {
            user = new User(appUid, // 1
                    cursor.getString(1), // 2
                    LoginType.parseValue(cursor.getInt(2), cursor.getInt(3))); // 3
            user.setName(cursor.getString(0));
        }
        cursor.close();
        return user;
    }
    
    public List<User> getRecentUsers() {
        return getRecentUsers(MAX_ACCOUNTS);
    }
    
    /**
     * Returns an empty list without opening the database when top is 0 or negative, and clamps
     * larger values to 6. Rows come back newest first by modify_time.
     */
    public List<User> getRecentUsers(int top) {
        List<User> result = new ArrayList<User>();
        if (top <= 0) return result;
        if (top > MAX_ACCOUNTS) {
            top = MAX_ACCOUNTS;
        }
        final SQLiteDatabase db = getReadableDatabase(); // open readable connection
        
        Cursor cursor = db.rawQuery(String.format(SQL_SELECT_RECENT_ACCOUNTS, // 0
                ACCOUNT_APP_UID_COLUMN, // 1
                SHOW_NAME_COLUMN, // 2
                APP_TOKEN_COLUMN, // 3
                ACCOUNT_LOGIN_TYPE_COLUMN, // 4
                ACCOUNT_AUTH_TYPE_COLUMN, // 5
                ACCOUNT_TABLE, // 6
                MODIFY_TIME_COLUMN, // 7
                top + ""), // 8
                null);
        // Cursor columns are 0 uid, 1 show name, 2 token, 3 login type, 4 auth type.
        while (cursor.moveToNext()) {
            User user = new User(cursor.getLong(0), // 1
                    cursor.getString(2), // 2
                    LoginType.parseValue(cursor.getInt(3), cursor.getInt(4))); // 3,4
            user.setName(cursor.getString(1));
            result.add(user);
        }
        cursor.close();
        return result;
    }
    
    /**
     * Returns the newest account whose login and auth type both match, or null when none match or
     * loginType is null or TYPE_NONE.
     */
    public User getLatestUser(LoginType loginType) {
        List<User> users = queryUsersByType(loginType, 1);
        if (users != null && !users.isEmpty()) {
            return users.get(0);
        }
        return null;
    }
    
    public List<User> getUsersByType(LoginType loginType) {
        return queryUsersByType(loginType, MAX_ACCOUNTS);
    }
    
    /**
     * Returns an empty list for a null or TYPE_NONE loginType or for a top of 0 or less, and
     * clamps top to 6. Both the stored login_type and auth_type must equal the LoginType's values,
     * and matches come back newest first.
     */
    public List<User> queryUsersByType(LoginType loginType, int top) {
        List<User> result = new ArrayList<User>();
        if (loginType == null || loginType == LoginType.TYPE_NONE) return result;
        
        if (top <= 0) return result;
        if (top > MAX_ACCOUNTS) {
            top = MAX_ACCOUNTS;
        }
        
        final SQLiteDatabase db = getReadableDatabase(); // open readable connection
        
        Cursor cursor = db.rawQuery(String.format(SQL_SELECT_ACCOUNTS_BY_LOGIN_TYPE, // 0
                ACCOUNT_APP_UID_COLUMN, // 1
                SHOW_NAME_COLUMN, // 2
                APP_TOKEN_COLUMN, // 3
                ACCOUNT_LOGIN_TYPE_COLUMN, // 4
                ACCOUNT_AUTH_TYPE_COLUMN, // 5
                ACCOUNT_TABLE, // 6
                ACCOUNT_LOGIN_TYPE_COLUMN, // 7
                ACCOUNT_AUTH_TYPE_COLUMN, // 8
                MODIFY_TIME_COLUMN, // 9
                top + ""), // 10
                new String[] {
                        loginType.getLoginType() + "", // 1
                        loginType.getAuthType() + "" });  // 2
        while (cursor.moveToNext()) {
            User user = new User(cursor.getLong(0), // app uid
                    cursor.getString(2), // app token
                    LoginType.parseValue(cursor.getInt(3), cursor.getInt(4))); // login type, auth type
            user.setName(cursor.getString(1)); // show name
            result.add(user);
        }
        cursor.close();
        
        return result;
    }
    
    /**
     * Looks up the credential by the full third_party key and returns null when loginType is null
     * or no row matches. The result carries the loginType passed in, plus the open id and access
     * token read from columns 0 and 1.
     */
    public ThirdPartyLoginInfo findThirdParty(long appUid, LoginType loginType) {
        if (loginType == null) return null;
        final SQLiteDatabase db = getReadableDatabase(); // open readable connection
        
        Cursor cursor = db.rawQuery(String.format(SQL_SELECT_THIRD_PARTY_BY_KEYS, // 0
                OPEN_ID_COLUMN, // 1
                ACCESS_TOKEN_COLUMN, // 2
                THIRD_PARTY_TABLE, // 3
                APP_UID_COLUMN,  // 4
                LOGIN_TYPE_COLUMN, // 5
                AUTH_TYPE_COLUMN), // 6
                new String[] { appUid + "", loginType.getLoginType() + "", loginType.getAuthType() + "" });
        
        ThirdPartyLoginInfo tpInfo = null;
        if (cursor.moveToNext()) {
            tpInfo = new ThirdPartyLoginInfo(appUid, // 0
                    loginType, // 1
                    cursor.getString(0), // 2
                    cursor.getString(1)); // 3
        }
        cursor.close();
        
        return tpInfo;
    }
    
    /**
     * A null user returns null.
     */
    public ThirdPartyLoginInfo findThirdParty(User user, LoginType loginType) {
        if (user == null) return null;
        
        return findThirdParty(user.getAppUid(), loginType);
    }
    
    /**
     * Collects every key/value row for appUid into a new HashMap; an unknown uid yields an empty
     * map, not null.
     */
    public Map<String, String> getExtras(long appUid) {
        final SQLiteDatabase db = getReadableDatabase(); // open readable connection
        
        Cursor cursor = db.rawQuery(String.format(SQL_SELECT_USER_EXTRA_BY_UID, // 0
                KEY_COLUMN, // 1
                VALUE_COLUMN, // 2
                USER_EXTRA_TABLE, // 3
                USER_EXTRA_APP_UID_COLUMN), // 4
                new String[] { appUid + "" });
        
        Map<String, String> extra = new HashMap<String, String>();
        while (cursor.moveToNext()) {
            extra.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        
        return extra;
    }
    
    /**
     * A null user returns null, unlike the empty map the uid overload returns for an unknown uid.
     */
    public Map<String, String> getExtras(User user) {
        if (user == null) return null;
        return getExtras(user.getAppUid());
    }
    
    /*
     * 成功返回true
     */
    public boolean deleteUser(long appUid) {
        // Removes the uid's rows from all three tables in one transaction. The return value counts
        // only account_info rows, so a uid with credentials or extras but no account row has them
        // deleted and still returns false.
        final SQLiteDatabase db = getWritableDatabase();
        int result = 0;
        db.beginTransaction();
        try {
            result = db.delete(ACCOUNT_TABLE, String.format(WHERE_EQUALS, APP_UID_COLUMN), new String[] { String.valueOf(appUid) });
            db.delete(THIRD_PARTY_TABLE, String.format(WHERE_EQUALS, APP_UID_COLUMN), new String[] { String.valueOf(appUid) });
            db.delete(USER_EXTRA_TABLE, String.format(WHERE_EQUALS, USER_EXTRA_APP_UID_COLUMN), new String[] { String.valueOf(appUid) });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            db.endTransaction();
        }
        return result != 0;
    }
    
    public boolean deleteUser(User user) {
        if (user == null) return false;
        return deleteUser(user.getAppUid());
    }
    
    /**
     * Removes the single credential row for this uid and login type; other login types of the same
     * account stay. Returns false for a null loginType or when nothing matched.
     */
    public boolean deleteThirdParty(long appUid, LoginType loginType) {
        if (loginType == null) return false;
        final SQLiteDatabase db = getWritableDatabase();
        return db.delete(THIRD_PARTY_TABLE, String.format(WHERE_THREE_EQUALS, APP_UID_COLUMN, LOGIN_TYPE_COLUMN, AUTH_TYPE_COLUMN), new String[] {
            appUid + "",
            loginType.getLoginType() + "",
            loginType.getAuthType() + "" })
            != 0;
    }
}
