package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/** Stand-in for ActiveAndroid (not served by a registry): an ORM over one SQLite database. */
public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    /**
     * Only the Configuration overload exists here; ActiveAndroid also has initialize(Context),
     * which reads its settings from the manifest.
     */
    public static void initialize(Configuration configuration) {
        Cache.initialize(configuration);
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    public static void execSQL(String sql) {
        getDatabase().execSQL(sql);
    }

    public static void execSQL(String sql, Object[] bindArgs) {
        getDatabase().execSQL(sql, bindArgs);
    }
}
