package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.List;

/** Stand-in for ActiveAndroid (not served by a registry): what the query builders share. */
final class Queries {
    private Queries() {
    }

    static SQLiteDatabase database() {
        return ActiveAndroid.getDatabase();
    }

    static String tableName(Class<? extends Model> type) {
        return type.getAnnotation(Table.class).name();
    }

    static String[] toArgs(List<Object> args) {
        String[] result = new String[args.size()];
        for (int i = 0; i < result.length; i++) {
            Object a = args.get(i);
            result[i] = a instanceof Boolean ? ((Boolean) a ? "1" : "0") : String.valueOf(a);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Model> T load(Class<? extends Model> type, Cursor c) {
        try {
            java.lang.reflect.Constructor<? extends Model> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            // Every row gives a new object here; ActiveAndroid first looks the row's id up in its
            // entity cache and reuses an object already loaded.
            Model m = ctor.newInstance();
            m.loadFromCursor(c);
            return (T) m;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
