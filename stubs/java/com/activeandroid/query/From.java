package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for ActiveAndroid (not served by a registry): FROM/WHERE/ORDER BY part of a Select or Delete. */
public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private final List<String> wheres = new ArrayList<String>();
    private final List<Object> args = new ArrayList<Object>();
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... whereArgs) {
        wheres.add("(" + clause + ")");
        for (Object a : whereArgs) {
            args.add(a);
        }
        return this;
    }

    /**
     * Only WHERE and ORDER BY exist here; ActiveAndroid's From also builds joins, GROUP BY,
     * HAVING, LIMIT and OFFSET.
     */
    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** Runs the query: the matching rows for a Select, null after a Delete. */
    public <T extends Model> List<T> execute() {
        String table = Queries.tableName(type);
        String where = wheres.isEmpty() ? null : android.text.TextUtils.join(" AND ", wheres);
        if (delete) {
            Queries.database().delete(table, where, Queries.toArgs(args));
            return null;
        }
        Cursor c = Queries.database().query(table, null, where, Queries.toArgs(args), null, null, orderBy);
        try {
            List<T> result = new ArrayList<T>();
            while (c.moveToNext()) {
                result.add(Queries.<T>load(type, c));
            }
            return result;
        } finally {
            c.close();
        }
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = execute();
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }
}
