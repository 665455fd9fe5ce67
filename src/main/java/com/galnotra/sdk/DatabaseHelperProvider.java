/*
 * Builds SQLite helpers per database id and closes the cached ones on teardown. Static maps give
 * each id a file name and a schema version, and create passes the id to createDatabaseHelper. Only
 * DEFAULT_DATABASE_ID is registered, producing an AccountDatabaseHelper at version 2 with the
 * runtime's context. onDestroy closes every helper held in cache and then empties it.
 */
package com.galnotra.sdk;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DatabaseHelperProvider extends KeyedCache
{
    /**
     * 默认数据库唯一标识符
     */
    public  static final int DEFAULT_DATABASE_ID = 0;
    /**
     * 数据库版本号集合（数据库唯一标识符与数据库版本号对应）.
     *     key-本地数据库唯一标识符(请参考{@link #DEFAULT_DATABASE_ID})
     *     value-数据库版本号
     */
    private static final Map<Integer, Integer> DATABASE_VERSIONS = new HashMap<Integer, Integer>();
    /**
     * 本地数据库名称集合（数据库唯一标识符与数据库名称对应）.
     */
    private static final Map<Integer, String> DATABASE_NAMES = new HashMap<Integer, String>();
    static
    {
        // Version 2 is the target AccountDatabaseHelper.onUpgrade checks for, keeping the account
        // table when upgrading from 1.
        DATABASE_VERSIONS.put(DEFAULT_DATABASE_ID, 2);
        DATABASE_NAMES.put(DEFAULT_DATABASE_ID, "lilith_sdk_db");
    }
    
    @Override
    protected Object create(int key)
    {
        return createDatabaseHelper(key);
    }
    
    protected SQLiteOpenHelper createDatabaseHelper(int key)
    {
        SQLiteOpenHelper result = null;
        
        // An id missing from DATABASE_VERSIONS throws NullPointerException when the null Integer
        // is unboxed, before the switch runs; a registered id without a case returns null.
        final int version = DATABASE_VERSIONS.get(key);
        final String name = DATABASE_NAMES.get(key);
        switch(key)
        {
            case DEFAULT_DATABASE_ID:
                {
                    result = new AccountDatabaseHelper(SdkRuntime.getInstance().getContext(),
                            name, null, version);
                }
                break;
        }
        
        return result;
    }
    
    @Override
    public void onDestroy()
    {
        Set<Integer> keys = cache.keySet();
        if(null != keys)
        {
            for (int key : keys)
            {
                SQLiteOpenHelper helper = (SQLiteOpenHelper) cache.get(key);
                if(helper != null)
                {
                    helper.close();
                }
            }
        }
        cache.clear();
    }
}
