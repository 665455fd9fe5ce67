package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for ActiveAndroid (not served by a registry): the open database of the current configuration. */
public final class Cache {
    private static SQLiteOpenHelper helper;

    private Cache() {
    }

    static synchronized void initialize(final Configuration config) {
        if (helper != null) {
            return;
        }
        helper = new SQLiteOpenHelper(config.context, config.databaseName, null, config.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db, config.modelClasses);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // An upgrade here only creates missing tables; ActiveAndroid's helper also runs
                // the migration scripts from the app's assets.
                createTables(db, config.modelClasses);
            }
        };
        createTables(helper.getWritableDatabase(), config.modelClasses);
    }

    public static synchronized boolean isInitialized() {
        return helper != null;
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    static synchronized SQLiteDatabase openDatabase() {
        if (helper == null) {
            // Without initialize this throws IllegalStateException; ActiveAndroid's Cache
            // dereferences its null helper and throws NullPointerException.
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return helper.getWritableDatabase();
    }

    private static void createTables(SQLiteDatabase db, List<Class<? extends Model>> classes) {
        for (Class<? extends Model> cls : classes) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(cls))
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(cls)) {
                sql.append(", ").append(f.getAnnotation(Column.class).name()).append(' ').append(sqlType(f.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
    }

    static String tableName(Class<?> cls) {
        return cls.getAnnotation(Table.class).name();
    }

    static List<Field> columns(Class<?> cls) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = cls; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> t) {
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class || t.isEnum() || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return "INTEGER";
    }
}
